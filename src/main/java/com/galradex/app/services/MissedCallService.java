/*
 * Foreground service that watches the system call log and, while a status is active, texts the
 * caller of each new missed call. onStartCommand registers a CallLogObserver once. Every call-log
 * change posts a delayed checkForMissedCall on the main thread, which applies the status, SMS and
 * caller filters and sends through SmsHelper. The event is then recorded by appendToCallLog and
 * updateStats as JSON in AppPrefs. lastCheckedTimestamp is the only in-memory state and stops one
 * call from being handled twice.
 */
package com.galradex.app.services;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.util.Log;

import com.galradex.app.utils.AppPrefs;
import com.galradex.app.utils.CallLogHelper;
import com.galradex.app.utils.NotificationHelper;
import com.galradex.app.utils.SmsHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Foreground service that:
 *  1. Shows a persistent notification (required for foreground status)
 *  2. Listens for CallLog.CONTENT_URI ContentObserver changes
 *  3. When a missed call is detected → check status, build message, send SMS
 *  4. Logs the outcome to AppPrefs
 */
public class MissedCallService extends Service {

    private static final String TAG = "MissedCallService";

    public static final String ACTION_START = "com.galradex.START_SERVICE";
    public static final String ACTION_STOP  = "com.galradex.STOP_SERVICE";

    private Handler mainHandler;
    private CallLogObserver callLogObserver;
    /**
     * Holds the time of the newest handled missed call; entries at or before it are ignored. It
     * lives only in memory and is reset whenever the service is created.
     */
    private long lastCheckedTimestamp = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // Set five seconds back so that a call logged just before the service was created still
        // counts as new.
        lastCheckedTimestamp = System.currentTimeMillis() - 5000;
        // True from creation to destruction of the instance; it says nothing about whether the
        // observer has been registered yet.
        AppPrefs.putBool(this, "service_running_flag", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enter the foreground before anything else
        startForeground(
            NotificationHelper.ID_FOREGROUND,
            NotificationHelper.buildForegroundNotification(this)
        );

        // Even a stop request calls startForeground first, which meets the startForegroundService
        // obligation before stopSelf. Reusing notification id ID_FOREGROUND makes this call and
        // later updates replace the same notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The null check keeps repeated starts from registering a second observer.
        // notifyForDescendants true also reports changes on URIs beneath the call log.
        if (callLogObserver == null) {
            callLogObserver = new CallLogObserver(mainHandler);
            getContentResolver().registerContentObserver(
                    CallLog.Calls.CONTENT_URI, true, callLogObserver);
            Log.d(TAG, "CallLog observer registered");
        }

        // A sticky restart delivers a null intent, which skips the stop check and registers a new
        // observer on the new instance.
        return START_STICKY; // restart if killed
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppPrefs.putBool(this, "service_running_flag", false);
        if (callLogObserver != null) {
            getContentResolver().unregisterContentObserver(callLogObserver);
            callLogObserver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ── ContentObserver ──────────────────────────────────────────────────────

    private class CallLogObserver extends ContentObserver {
        /**
         * The observer is built with mainHandler, so onChange is delivered on the main thread.
         */
        CallLogObserver(Handler h) { super(h); }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Each change posts its own check 1.5 seconds later without cancelling earlier ones,
            // so a burst of call-log writes runs several checks. The timestamp test in
            // checkForMissedCall makes the later checks return early.
            super.onChange(selfChange, uri);
            // Check shortly after the change
            mainHandler.postDelayed(() -> checkForMissedCall(), 1500);
        }
    }

    // ── Core logic ───────────────────────────────────────────────────────────

    private void checkForMissedCall() {
        // 1. Is status active?
        boolean statusActive = AppPrefs.getBool(this, "status_active", false);
        // status_active defaults to false, so no SMS goes out until some code has set a status.
        if (!statusActive) {
            Log.d(TAG, "No active status — skipping");
            return;
        }

        boolean smsEnabled = AppPrefs.getBool(this, "sms_enabled", true);
        if (!smsEnabled) {
            Log.d(TAG, "SMS disabled — skipping");
            return;
        }

        // 2. Get latest missed call
        CallLogHelper.MissedCallEntry entry =
                CallLogHelper.getLatestMissedCall(this, lastCheckedTimestamp);

        // The timestamp is compared again here so that a second check after the same change stops.
        // For example, a call at time T sets the mark to T, and a later check that finds the same
        // entry at T returns.
        if (entry == null) return;
        if (entry.timestamp <= lastCheckedTimestamp) return; // already handled

        // The mark advances before the who filter, so a caller skipped by that filter also counts
        // as handled and is not reconsidered.
        lastCheckedTimestamp = entry.timestamp;
        Log.d(TAG, "New missed call from " + SmsHelper.maskNumber(entry.number));

        // 3. Who filter — skip unknown callers if "contacts" setting
        String whoSetting = AppPrefs.getString(this, "who_setting", "everyone");
        // The value none disables replies entirely. Any value other than none or contacts,
        // including the default everyone, replies to every caller.
        if ("none".equals(whoSetting)) return;
        if ("contacts".equals(whoSetting) && entry.contactName == null) {
            Log.d(TAG, "Unknown caller + contacts-only setting — skipping");
            return;
        }

        // 4. Build SMS message
        String smsText = SmsHelper.buildMessage(this);

        // 5. Send SMS
        boolean sent = SmsHelper.sendStatusSms(this, entry.number, smsText);

        // 6. Send notification
        if (sent) {
            // Only a successful send produces a notification, but the log row below is written
            // either way, with smsSent recording the result.
            NotificationHelper.showSmsSentNotification(this,
                    entry.contactName, entry.number);
        }

        // 7. Log the event
        appendToCallLog(entry, smsText, sent);

        // 8. Update foreground notification
        startForeground(
            NotificationHelper.ID_FOREGROUND,
            NotificationHelper.buildForegroundNotification(this)
        );
    }

    /**
     * Reads call_log_json as a list of maps, puts a new row at the front, trims the list to 200
     * rows and writes it back. It then updates the stats and broadcasts CALL_LOG_CHANGED. If the
     * stored JSON is null or cannot be parsed, the list starts empty, and the earlier rows are
     * lost when it is written back.
     */
    private void appendToCallLog(CallLogHelper.MissedCallEntry entry,
                                 String smsText, boolean sent) {
        Gson gson = new Gson();
        Type type = new TypeToken<java.util.List<java.util.Map<String, Object>>>(){}.getType();
        String json = AppPrefs.getString(this, "call_log_json", "[]");
        java.util.List<java.util.Map<String, Object>> log;
        try {
            log = gson.fromJson(json, type);
            if (log == null) log = new java.util.ArrayList<>();
        } catch (Exception e) {
            log = new java.util.ArrayList<>();
        }

        // Build the log row
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        // The call timestamp in milliseconds serves both as the row id and as the timestamp field.
        row.put("id", entry.timestamp);
        row.put("name", entry.contactName != null ? entry.contactName : "");
        row.put("number", entry.number);
        // Initials come from the contact name when there is one, otherwise from the number.
        row.put("initials", CallLogHelper.getInitials(entry.contactName != null ? entry.contactName : entry.number));
        row.put("unknown", entry.contactName == null);
        row.put("timestamp", entry.timestamp);
        row.put("time", formatTimestamp(entry.timestamp));
        row.put("smsText", smsText);
        row.put("smsSent", sent);

        log.add(0, row); // newest first, keep max 200
        // For example, 200 stored rows plus the new one make 201; the subList view keeps the first
        // 200 and drops the oldest. It is serialised straight away.
        if (log.size() > 200) log = log.subList(0, 200);

        AppPrefs.putString(this, "call_log_json", gson.toJson(log));

        // Update stats
        updateStats(sent);

        // Notify listeners that the call log changed
        sendBroadcast(new Intent("com.galradex.CALL_LOG_CHANGED"));
    }

    /**
     * Gson reads JSON numbers in an untyped map as Double, hence the Number cast and doubleValue.
     * Both counters are written back as doubles: totalMissed goes from 3.0 to 4.0 on each logged
     * call, totalSms only when its SMS was sent.
     */
    private void updateStats(boolean sent) {
        Gson gson = new Gson();
        Type t = new TypeToken<java.util.Map<String, Object>>(){}.getType();
        String json = AppPrefs.getString(this, "stats_json", "{}");
        java.util.Map<String, Object> stats;
        try {
            stats = gson.fromJson(json, t);
            if (stats == null) stats = new java.util.HashMap<>();
        } catch (Exception e) {
            stats = new java.util.HashMap<>();
        }
        double m = stats.containsKey("totalMissed") ? ((Number) stats.get("totalMissed")).doubleValue() : 0;
        double s = stats.containsKey("totalSms")    ? ((Number) stats.get("totalSms")).doubleValue() : 0;
        stats.put("totalMissed", m + 1);
        stats.put("totalSms", sent ? s + 1 : s);
        AppPrefs.putString(this, "stats_json", gson.toJson(stats));
    }

    /**
     * Formats day, short month name and 12-hour time in the default locale and time zone. A new
     * SimpleDateFormat is built per call rather than sharing one instance.
     */
    private String formatTimestamp(long ts) {
        java.text.SimpleDateFormat sdf =
                new java.text.SimpleDateFormat("d MMM, h:mm a", java.util.Locale.getDefault());
        return sdf.format(new java.util.Date(ts));
    }
}
