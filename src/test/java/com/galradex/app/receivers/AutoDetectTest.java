/*
 * Tests that system events set or clear a status automatically. An airplane mode, Bluetooth
 * connect or disconnect, or low-battery broadcast reaches SystemStateReceiver, which starts
 * AutoDetectService. The service then sets or clears status_active, status_text and status_since,
 * posts a notice and tells an open page. Which events count is decided by the autodetect_json
 * toggles, which each test stores before broadcasting. The broadcast helper plays Android's part
 * by building the service from the intent the receiver started.
 */
package com.galradex.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.galradex.app.R;
import com.galradex.app.activities.MainActivity;
import com.galradex.app.services.AutoDetectService;
import com.galradex.app.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Auto-detect: system broadcasts set or clear the status per the autodetect_json toggles. */
@RunWith(RobolectricTestRunner.class)
public class AutoDetectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppPrefs.clearAll(app);
    }

    /** The broadcast reaches SystemStateReceiver, whose start of AutoDetectService is carried out. */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling lets the receiver handle the broadcast. The next started service must be
        // AutoDetectService, so an event the receiver ignores fails here instead of passing
        // silently.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AutoDetectService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(AutoDetectService.class, start).create().startCommand(0, 1);
        // Idles again so that work the service posted to the main looper is done before the test
        // reads the status.
        ShadowLooper.idleMainLooper();
    }

    private void airplaneMode(int on) {
        // The setting is written before the broadcast because the broadcast intent carries no on
        // or off value.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    private String status() {
        // A status counts only while status_active is true; otherwise this returns an empty string
        // even if an old status_text is still stored.
        return AppPrefs.getBool(app, "status_active", false) ? AppPrefs.getString(app, "status_text", "") : "";
    }

    @Test
    public void airplaneModeSetsTheFlightStatusTellsThePageAndClearsIt() {
        AppPrefs.putString(app, "autodetect_json", "{\"flight\":true}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        airplaneMode(1);
        assertEquals("On a flight", status());
        // Auto-set notices use id 1004, and their text adds " — auto-detected" after the status.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1004);
        assertEquals("Status auto-set", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On a flight — auto-detected", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("if(window.onNativeStatusChanged) window.onNativeStatusChanged();",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript());

        airplaneMode(0);
        // Reading with a default of true shows that the flag was written as false, not just left
        // unset.
        assertFalse(AppPrefs.getBool(app, "status_active", true));
    }

    @Test
    public void bluetoothAndLowBatteryFollowTheirTogglesAndKeepAnActiveStatus() {
        AppPrefs.putString(app, "autodetect_json", "{\"driving\":true,\"battery\":false}");
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals("Driving", status());
        // Disconnecting clears the Driving status that the connect set.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals("", status());
        // With the battery toggle off, a low-battery broadcast leaves the status empty.
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertEquals("", status());

        AppPrefs.putString(app, "autodetect_json", "{\"driving\":true,\"battery\":true}");
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertEquals("Phone on low battery", status());
        // A connect after low battery keeps the battery status, so an active status is not
        // replaced by another event.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals("Phone on low battery", status());
        assertTrue(AppPrefs.getLong(app, "status_since", 0) > 0);
    }

    /** Android 8 and later refuse a plain service start from an app in the background. */
    @Test
    public void aBroadcastInTheBackgroundStartsTheServiceInTheForeground() {
        AppPrefs.putString(app, "autodetect_json", "{\"battery\":true}");
        List<Intent> started = new ArrayList<>();
        // Stands in for a background context on Android 8 and later. A plain startService throws,
        // while startForegroundService records the intent, so the receiver has to take the
        // foreground path.
        ContextWrapper background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }

            @Override
            public ComponentName startForegroundService(Intent service) {
                started.add(service);
                return service.getComponent();
            }
        };
        // The receiver is called directly with that context; started.get(0) fails if it never
        // asked for a foreground start.
        new SystemStateReceiver().onReceive(background, new Intent(Intent.ACTION_BATTERY_LOW));
        AutoDetectService service = Robolectric.buildService(AutoDetectService.class, started.get(0))
                .create().startCommand(0, 1).get();
        // The service must post its foreground notification, as Android requires after
        // startForegroundService.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("GalraDex is active", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Phone on low battery", status());
    }
}
