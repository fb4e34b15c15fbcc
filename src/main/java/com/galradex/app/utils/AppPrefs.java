/*
 * Keeps one process-wide SharedPreferences, created lazily on first use. It is normally an
 * encrypted store keyed by an AES-256-GCM master key, and becomes a plain private file when the
 * keystore or encrypted file cannot be opened. Every typed getter and putter goes through get(),
 * so callers never hold the instance, and the key constants name the entries other classes read
 * and write. Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package com.galradex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class AppPrefs {

    private static final String PREFS_FILE = "cb_secure_prefs";
    /**
     * Cached store; null until the first get() and again after clearAll(), which makes the next
     * get() build it anew.
     */
    private static SharedPreferences prefs;

    public static final String KEY_USER_NAME       = "user_name";
    public static final String KEY_STATUS_TEXT     = "status_text";
    public static final String KEY_STATUS_ICON     = "status_icon";
    public static final String KEY_STATUS_SINCE    = "status_since";
    public static final String KEY_STATUS_AVAIL    = "status_avail";
    public static final String KEY_STATUS_NO_TIME  = "status_no_time";
    public static final String KEY_STATUS_ACTIVE   = "status_active";
    public static final String KEY_SMS_ENABLED     = "sms_enabled";
    public static final String KEY_GLOBAL_TEMPLATE = "global_template";
    public static final String KEY_CUSTOM_TEMPLATE = "custom_template_text";
    public static final String KEY_LANG            = "lang";
    public static final String KEY_SCHEDULES_JSON  = "schedules_json";
    public static final String KEY_CALL_LOG_JSON   = "call_log_json";
    public static final String KEY_CALLBACKS_JSON  = "callbacks_json";
    public static final String KEY_STATS_JSON      = "stats_json";
    public static final String KEY_LAST_USED_DAY   = "last_used_day";
    public static final String KEY_STREAK          = "streak";
    public static final String KEY_AUTODETECT_JSON = "autodetect_json";
    public static final String KEY_PERMS_DONE      = "perms_done";
    public static final String KEY_ONBOARD_DONE    = "onboard_done";
    public static final String KEY_AUTO_DELETE_LOG = "auto_delete_log";
    public static final String KEY_MASK_NUMBERS    = "mask_numbers";
    public static final String KEY_INCLUDE_TIME    = "include_time";
    public static final String KEY_DARK_MODE       = "dark_mode";
    public static final String KEY_WHO_SETTING     = "who_setting";
    public static final String KEY_PERMS_STATE_JSON = "perms_state_json";

    /** Encrypted preferences, falling back to a plain file if the keystore is unusable. */
    public static synchronized SharedPreferences get(Context ctx) {
        // Later calls return the cached instance whatever Context they pass; synchronized keeps
        // two threads from building it twice.
        if (prefs != null) return prefs;
        try {
            MasterKey key = new MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            prefs = EncryptedSharedPreferences.create(
                    ctx, PREFS_FILE, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // The fallback file has its own name, so values saved while encryption worked are not
            // visible here, nor the reverse.
            prefs = ctx.getSharedPreferences(PREFS_FILE + "_plain", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Each getter returns def when the key is absent; an entry stored under another type makes the
     * platform getter throw ClassCastException.
     */
    public static String getString(Context c, String k, String def) { return get(c).getString(k, def); }
    public static boolean getBool(Context c, String k, boolean def)  { return get(c).getBoolean(k, def); }
    public static long getLong(Context c, String k, long def)        { return get(c).getLong(k, def); }
    public static int getInt(Context c, String k, int def)           { return get(c).getInt(k, def); }

    /**
     * apply() returns before the disk write ends, but a read right after already sees the new
     * value from memory.
     */
    public static void putString(Context c, String k, String v) { get(c).edit().putString(k, v).apply(); }
    public static void putBool(Context c, String k, boolean v)  { get(c).edit().putBoolean(k, v).apply(); }
    public static void putLong(Context c, String k, long v)     { get(c).edit().putLong(k, v).apply(); }
    public static void putInt(Context c, String k, int v)       { get(c).edit().putInt(k, v).apply(); }

    public static void clearAll(Context c) {
        get(c).edit().clear().apply();
        // Only the file in use is cleared; the other keeps its contents. Dropping the reference
        // makes the next get() try the encrypted store again.
        prefs = null;
    }
}
