/*
 * Reads the device call log for the newest missed call after a given time and turns it into a
 * MissedCallEntry. The name comes from the log's cached name, or else from a contacts lookup.
 * Query errors are logged and come back as null rather than thrown, so callers must handle a null
 * entry or name. Also derives initials from a display name.
 */
package com.galradex.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

public class CallLogHelper {

    private static final String TAG = "CallLogHelper";

    /**
     * Value holder; contactName may be null when the lookup finds nothing, or "Unknown" when the
     * number was empty.
     */
    public static class MissedCallEntry {
        public String number;
        public String contactName;   // null if not in contacts
        public long   timestamp;

        public MissedCallEntry(String number, String contactName, long timestamp) {
            this.number      = number;
            this.contactName = contactName;
            this.timestamp   = timestamp;
        }
    }

    /**
     * Get the most recent missed call newer than sinceMs.
     * Returns null if none found.
     */
    public static MissedCallEntry getLatestMissedCall(Context ctx, long sinceMs) {
        String[] projection = {
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME
        };
        // Both values pass as bound arguments; the date bound is strict, so a call logged at
        // exactly sinceMs is left out.
        String selection = CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " > ?";
        String[] selArgs = {
            String.valueOf(CallLog.Calls.MISSED_TYPE),
            String.valueOf(sinceMs)
        };
        // Newest first, so the first row is the latest matching missed call.
        String order = CallLog.Calls.DATE + " DESC";

        try (Cursor cursor = ctx.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, projection, selection, selArgs, order)) {

            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                long   date   = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
                String name   = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));

                // If CACHED_NAME empty, do a contact lookup
                String contactName = (name != null && !name.isEmpty()) ? name
                    : resolveContactName(ctx, number);

                return new MissedCallEntry(number, contactName, date);
            }
        } catch (Exception e) {
            // A SecurityException from missing call-log permission also lands here and yields
            // null.
            Log.e(TAG, "Error reading call log: " + e.getMessage());
        }
        return null;
    }

    /** Look up contact name from phone number via ContactsContract. */
    public static String resolveContactName(Context ctx, String phoneNumber) {
        // An empty or null number gives the literal "Unknown", unlike a failed lookup, which gives
        // null.
        if (phoneNumber == null || phoneNumber.isEmpty()) return "Unknown";
        try {
            Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
            String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
            try (Cursor cursor = ctx.getContentResolver()
                    .query(lookupUri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // When several contacts share the number, only the first row's name is used.
                    return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Contact lookup failed: " + e.getMessage());
        }
        // Reached when nothing matched or the query failed.
        return null;
    }

    /** Get initials from a name. */
    public static String getInitials(String name) {
        if (name == null || name.isEmpty()) return "?";
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        // Uses at most the first two words, e.g. " ada  byron king " trims and splits to [ada,
        // byron, king], giving "AB"; a whitespace-only name splits to [""] and yields an empty
        // string.
        for (int i = 0; i < Math.min(2, parts.length); i++) {
            if (!parts[i].isEmpty()) sb.append(parts[i].charAt(0));
        }
        return sb.toString().toUpperCase();
    }
}
