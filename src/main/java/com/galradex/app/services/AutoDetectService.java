/*
 * Short-lived service that handles one auto-detect action per start and then stops itself.
 * handleAction reads the flight, driving and battery toggles from the autodetect_json preference.
 * For an enabled trigger it calls setStatus, which fills the shared status_* preferences, shows a
 * notification and broadcasts STATUS_CHANGED. Airplane mode turning off or a Bluetooth disconnect
 * clears status_active only when the stored text is the one this service sets for that trigger.
 * MissedCallService reads the same status_active flag before sending any SMS.
 */
package com.galradex.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galradex.app.utils.AppPrefs;
import com.galradex.app.utils.NotificationHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Lightweight intent-driven service launched by SystemStateReceiver.
 * Reads current state and auto-sets a GalraDex status if enabled.
 *
 * Auto-detect toggles are stored in AppPrefs as JSON (key: autodetect_json).
 */
public class AutoDetectService extends Service {

    private static final String TAG = "AutoDetectService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SystemStateReceiver starts this as a foreground service, so enter the foreground first
        startForeground(NotificationHelper.ID_FOREGROUND,
                NotificationHelper.buildForegroundNotification(this));

        // START_NOT_STICKY means the system does not recreate the service after it is killed,
        // which suits one-shot work that is finished before returning.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        String action = intent.getStringExtra("action");
        if (action != null) handleAction(action, intent);

        stopSelf();
        return START_NOT_STICKY;
    }

    private void handleAction(String action, Intent intent) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        String json = AppPrefs.getString(this, "autodetect_json", "{}");
        Map<String, Boolean> toggles;
        // Unparseable JSON drops the action entirely. A toggle key that is missing reads as null,
        // which Boolean.TRUE.equals treats as off, so the default {} disables every trigger.
        try { toggles = gson.fromJson(json, type); } catch (Exception e) { return; }

        switch (action) {
            case "airplane_mode":
                // AIRPLANE_MODE_ON is 1 when enabled. The default of 0 treats an unreadable
                // setting as off, which leads to the clearing branch.
                boolean airplane = android.provider.Settings.Global.getInt(
                        getContentResolver(),
                        android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                if (airplane && Boolean.TRUE.equals(toggles.get("flight"))) {
                    Log.d(TAG, "Auto-detect: airplane mode on");
                    setStatus("On a flight", "ti-plane", "after landing");
                } else if (!airplane) {
                    // Clear only if current status is flight
                    String current = AppPrefs.getString(this, "status_text", "");
                    if ("On a flight".equals(current)) {
                        // Only status_active is reset here: the text and other status fields stay
                        // as stored, and no STATUS_CHANGED broadcast is sent.
                        AppPrefs.putBool(this, "status_active", false);
                    }
                }
                break;

            case "bluetooth_connected":
                // A Bluetooth connection triggers driving status
                String deviceName = intent.getStringExtra("device_name");
                // deviceName is only logged, so any Bluetooth connection sets Driving once the
                // driving toggle is on.
                if (Boolean.TRUE.equals(toggles.get("driving"))) {
                    Log.d(TAG, "Auto-detect: Bluetooth connected to " + deviceName);
                    setStatus("Driving", "ti-car", "30 min");
                }
                break;

            case "bluetooth_disconnected":
                String cur = AppPrefs.getString(this, "status_text", "");
                // This clearing is not gated by the driving toggle, so a Driving status ends on
                // any Bluetooth disconnect, whatever set it.
                if ("Driving".equals(cur)) {
                    AppPrefs.putBool(this, "status_active", false);
                }
                break;

            case "battery_low":
                // No branch in this service clears the low-battery status it sets.
                if (Boolean.TRUE.equals(toggles.get("battery"))) {
                    Log.d(TAG, "Auto-detect: battery low");
                    setStatus("Phone on low battery", "ti-battery-low", "when charged");
                }
                break;
        }
    }

    private void setStatus(String text, String icon, String avail) {
        // Don't overwrite an already active status
        if (AppPrefs.getBool(this, "status_active", false)) {
            Log.d(TAG, "Status already active — skipping auto-set");
            return;
        }

        // A fresh status gets status_no_time false and status_since set to now, alongside its
        // text, icon and availability string.
        AppPrefs.putBool(this, "status_active", true);
        AppPrefs.putString(this, "status_text", text);
        AppPrefs.putString(this, "status_icon", icon);
        AppPrefs.putString(this, "status_avail", avail);
        AppPrefs.putBool(this, "status_no_time", false);
        AppPrefs.putLong(this, "status_since", System.currentTimeMillis());

        // The notification and broadcast happen only when the status was actually written, never
        // after the early return above.
        NotificationHelper.showAutoDetectNotification(this, text);
        sendBroadcast(new Intent("com.galradex.STATUS_CHANGED"));
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
