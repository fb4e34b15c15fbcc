/*
 * Exposes native Android features to JavaScript running in a WebView, so page script can call each
 * @JavascriptInterface method directly. Calls are forwarded to AppPrefs for key-value persistence,
 * to ScheduleManager for timed statuses, and to BootReceiver and MissedCallService for the
 * background service; the rest read device state themselves. Every method works through the single
 * Context given at construction. Values cross the bridge only as strings, booleans, ints or longs,
 * which is why the permission summary comes back as a hand-built JSON string.
 */
package com.galradex.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.galradex.app.receivers.BootReceiver;

import java.util.Locale;

public class WebAppInterface {

    /**
     * Kept for the object's lifetime; every bridge call resolves preferences, services and system
     * services through it.
     */
    private final Context ctx;

    public WebAppInterface(Context ctx) { this.ctx = ctx; }

    // ── State Persistence ──────────────────────────────────────────

    @JavascriptInterface
    public void saveState(String key, String value) {
        // Keys come from page script unchanged, so the page alone decides the key names stored in
        // AppPrefs.
        AppPrefs.putString(ctx, key, value);
    }

    @JavascriptInterface
    public String loadState(String key, String defaultVal) {
        return AppPrefs.getString(ctx, key, defaultVal);
    }

    @JavascriptInterface
    public void saveBool(String key, boolean value) {
        AppPrefs.putBool(ctx, key, value);
    }

    @JavascriptInterface
    public boolean loadBool(String key, boolean def) {
        return AppPrefs.getBool(ctx, key, def);
    }

    @JavascriptInterface
    public void saveLong(String key, long value) {
        AppPrefs.putLong(ctx, key, value);
    }

    @JavascriptInterface
    public long loadLong(String key, long def) {
        return AppPrefs.getLong(ctx, key, def);
    }

    @JavascriptInterface
    public void clearAllData() { AppPrefs.clearAll(ctx); }

    // ── Scheduling ────────────────────────────────────────────────

    @JavascriptInterface
    public void scheduleStatus(String id, String text, String icon, String startTime, String endTime, String repeat) {
        // All fields pass through as raw strings, with no parsing of start, end or repeat here;
        // the same id is what cancelSchedule takes later.
        ScheduleManager.schedule(ctx, id, text, icon, startTime, endTime, repeat);
    }

    @JavascriptInterface
    public void cancelSchedule(String id) {
        ScheduleManager.cancel(ctx, id);
    }

    // ── Missed Call Service ────────────────────────────────────────

    @JavascriptInterface
    public void startMissedCallService() {
        // Starts the service through the same BootReceiver.startService helper rather than
        // building its own intent.
        BootReceiver.startService(ctx);
    }

    @JavascriptInterface
    public void stopMissedCallService() {
        Intent stopIntent = new Intent(ctx, com.galradex.app.services.MissedCallService.class);
        // The stop request reaches the service as an action on a startService intent, not through
        // stopService.
        stopIntent.setAction("com.galradex.STOP_SERVICE");
        ctx.startService(stopIntent);
    }

    @JavascriptInterface
    public boolean isServiceRunning() {
        // Reads a stored flag rather than checking the live service, so the answer is only as
        // current as that flag.
        return AppPrefs.getBool(ctx, "service_running_flag", false);
    }

    // ── Device Info ────────────────────────────────────────────────

    @JavascriptInterface
    public int getBatteryLevel() {
        // Sticky broadcast: a null receiver just returns the last battery state
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return -1;
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra gives -1 for either value, and both cases return -1, so the page can
        // tell an unknown level from a real one.
        if (level < 0 || scale < 0) return -1;
        // Float division keeps the fraction: level 57 with scale 100 gives 0.57 × 100 = 57, and
        // level 1 with scale 3 gives 33.33, which the int cast truncates to 33.
        return (int) ((level / (float) scale) * 100);
    }

    @JavascriptInterface
    public boolean isAirplaneModeOn() {
        // The setting defaults to 0 when absent, and any nonzero value counts as on.
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @JavascriptInterface
    public String getDeviceLocale() {
        // Returns only the language code, such as "en", without any country part.
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getAppVersion() {
        try {
            // Any failure in the package lookup falls back to the fixed version string below.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "2.0.0";
        }
    }

    // ── Permissions ────────────────────────────────────────────────

    @JavascriptInterface
    public boolean hasCallLogPermission() {
        return ctx.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean hasSmsPermission() {
        return ctx.checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean hasContactsPermission() {
        return ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean hasCalendarPermission() {
        return ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean hasNotificationPermission() {
        // Before Android 13 there is no runtime grant for notifications, so the method reports
        // true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @JavascriptInterface
    public String getPermissionsState() {
        // Values are bare booleans, giving text such as {"callLog":true,"sms":false,...} that the
        // page can pass to JSON.parse.
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"callLog\":").append(hasCallLogPermission()).append(",");
        sb.append("\"sms\":").append(hasSmsPermission()).append(",");
        sb.append("\"contacts\":").append(hasContactsPermission()).append(",");
        sb.append("\"calendar\":").append(hasCalendarPermission()).append(",");
        sb.append("\"notifications\":").append(hasNotificationPermission());
        sb.append("}");
        return sb.toString();
    }

    // ── Utilities ──────────────────────────────────────────────────

    @JavascriptInterface
    public void shareText(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // FLAG_ACTIVITY_NEW_TASK is set on both the inner intent and the chooser so the share can
        // start from a Context that is not an Activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(Intent.createChooser(sendIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @JavascriptInterface
    public void vibrate(int milliseconds) {
        android.os.Vibrator v = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(android.os.VibrationEffect.createOneShot(milliseconds, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @JavascriptInterface
    public void requestPermissions() {
        // Only a MainActivity context can show permission dialogs, and any other context makes
        // this a no-op. The call is posted with runOnUiThread because JavaScript interface methods
        // are invoked off the UI thread.
        if (ctx instanceof com.galradex.app.activities.MainActivity) {
            ((com.galradex.app.activities.MainActivity) ctx).runOnUiThread(() ->
                ((com.galradex.app.activities.MainActivity) ctx).requestAllPermissionsFromWeb()
            );
        }
    }
}
