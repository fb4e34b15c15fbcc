/*
 * Sends status texts and builds their wording. sendStatusSms splits the text with divideMessage,
 * sends one or several parts, and attaches sent and delivered broadcasts aimed at
 * SmsDeliveryReceiver, so results arrive later. buildMessage reads the name, status, time and
 * template settings from AppPrefs, picks a template from SmsTemplates or the custom text, and
 * fills {name}, {status} and {time}. A true return from sendStatusSms only means SmsManager took
 * the send without an exception.
 */
package com.galradex.app.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.galradex.app.receivers.SmsDeliveryReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * SmsHelper — uses SmsManager.divideMessage() to split long texts
 * into multiple parts, preventing SMS truncation silently failing.
 */
public class SmsHelper {

    private static final String TAG = "SmsHelper";

    /**
     * Actions on the result intents; both intents are also explicit through setClass.
     */
    public static final String ACTION_SENT      = "com.galradex.SMS_SENT";
    public static final String ACTION_DELIVERED = "com.galradex.SMS_DELIVERED";

    public static boolean sendStatusSms(Context ctx, String toNumber, String message) {
        if (toNumber == null || toNumber.isEmpty()) {
            Log.w(TAG, "No number — skipping SMS"); return false;
        }
        if (message == null || message.isEmpty()) {
            Log.w(TAG, "Empty message — skipping SMS"); return false;
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();

            Intent deliverIntent = new Intent(ACTION_DELIVERED)
                    .putExtra("to_number", toNumber)
                    .setClass(ctx, SmsDeliveryReceiver.class);
            // Per-number request codes: delivery uses hashCode(), sent uses hashCode()+1. A later
            // send to the same number gets the same PendingIntent, with its extras refreshed by
            // FLAG_UPDATE_CURRENT.
            PendingIntent deliverPi = PendingIntent.getBroadcast(ctx,
                    toNumber.hashCode(), deliverIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent sentIntent = new Intent(ACTION_SENT)
                    .putExtra("to_number", toNumber)
                    .setClass(ctx, SmsDeliveryReceiver.class);
            PendingIntent sentPi = PendingIntent.getBroadcast(ctx,
                    toNumber.hashCode() + 1, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Split long texts into parts so they aren't truncated
            ArrayList<String> parts = smsManager.divideMessage(message);
            // A single part goes out with the original string through sendTextMessage.
            if (parts.size() == 1) {
                // Single part — fast path
                smsManager.sendTextMessage(toNumber, null, message, sentPi, deliverPi);
            } else {
                // Multi-part — must use multipart API; only the last part reports back
                ArrayList<PendingIntent> sentIntents =
                        new ArrayList<>();
                ArrayList<PendingIntent> deliveryIntents =
                        new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) {
                    // Earlier parts get null; both lists match parts in length.
                    sentIntents.add(i == parts.size() - 1 ? sentPi : null);
                    deliveryIntents.add(i == parts.size() - 1 ? deliverPi : null);
                }
                smsManager.sendMultipartTextMessage(toNumber, null, parts,
                        sentIntents, deliveryIntents);
            }

            Log.d(TAG, "SMS sent to " + maskNumber(toNumber) +
                       " | " + parts.size() + " part(s)");
            // True means accepted for sending; the actual outcome reaches SmsDeliveryReceiver
            // through the PendingIntents.
            return true;

        } catch (Exception e) {
            // Any failure, such as a SecurityException without SEND_SMS permission, returns false.
            Log.e(TAG, "SMS failed: " + e.getMessage());
            return false;
        }
    }

    public static String buildMessage(Context ctx) {
        String userName = AppPrefs.getString(ctx, AppPrefs.KEY_USER_NAME, "User");

        // Use the manually-set status if active and non-empty
        boolean statusActive = AppPrefs.getBool(ctx, AppPrefs.KEY_STATUS_ACTIVE, false);
        String statusText;
        // The manual status is used only when marked active and non-empty; otherwise the DND
        // window decides.
        if (statusActive && !AppPrefs.getString(ctx, AppPrefs.KEY_STATUS_TEXT, "").isEmpty()) {
            statusText = AppPrefs.getString(ctx, AppPrefs.KEY_STATUS_TEXT, "");
        } else {
            // No manual status active — use DND status text inside the DND window
            boolean dndActive = isDndActive(ctx);
            // Inside the DND window the text comes from "dnd_status_text"; outside it, or with DND
            // off, it is "unavailable".
            statusText = dndActive
                    ? AppPrefs.getString(ctx, "dnd_status_text", "unavailable")
                    : "unavailable";
        }
        // Lowercased with the default locale, so "In a Meeting" is sent as "in a meeting".
        statusText = statusText.toLowerCase();

        String availUntil   = AppPrefs.getString(ctx, AppPrefs.KEY_STATUS_AVAIL, "");
        boolean noTime      = AppPrefs.getBool(ctx, AppPrefs.KEY_STATUS_NO_TIME, false);
        boolean includeTime = AppPrefs.getBool(ctx, AppPrefs.KEY_INCLUDE_TIME, true);
        String lang         = AppPrefs.getString(ctx, AppPrefs.KEY_LANG, "en");
        String template     = AppPrefs.getString(ctx, AppPrefs.KEY_GLOBAL_TEMPLATE, "formal");

        // Time is hidden when the status has no end time or the user turned time off; this selects
        // the noTime template set.
        boolean hideTime = noTime || !includeTime;
        String tpl;
        if ("custom".equals(template)) {
            tpl = AppPrefs.getString(ctx, AppPrefs.KEY_CUSTOM_TEMPLATE, "");
            // An empty custom text becomes null so the default below applies; custom text ignores
            // hideTime, so its {time} is still filled.
            if (tpl.isEmpty()) tpl = null;
        } else {
            SmsTemplates.Lang t = SmsTemplates.get(lang);
            Map<String, String> src = hideTime ? t.noTime : t.sms;
            // An unknown template name uses "formal" from the same set.
            tpl = src.containsKey(template) ? src.get(template) : src.get("formal");
        }
        // Last fallback when the custom text is empty or the set lacks "formal".
        if (tpl == null) tpl = "{name}: {status}";

        // Literal replacement of every occurrence; {time} becomes the stored avail text, empty if
        // never set, e.g. "{name} is {status} until {time}" with "Alex", "Busy", "15:00" gives
        // "Alex is busy until 15:00".
        return tpl
            .replace("{name}",   userName)
            .replace("{status}", statusText)
            .replace("{time}",   availUntil);
    }

    /** True if DND is enabled and the current time is within its window (which may wrap past midnight). */
    private static boolean isDndActive(Context ctx) {
        if (!AppPrefs.getBool(ctx, "dnd_enabled", false)) return false;
        String from = AppPrefs.getString(ctx, "dnd_from", "22:00");
        String to   = AppPrefs.getString(ctx, "dnd_to",   "07:00");
        // Malformed stored times make parseTimeMins throw, and DND then counts as inactive.
        try {
            Calendar now = Calendar.getInstance();
            int nowMins  = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int fromMins = parseTimeMins(from); int toMins = parseTimeMins(to);
            // The window is [from, to); when from > to it wraps midnight, e.g. 22:00–07:00 is
            // 1320–420, so 23:30 (1410) and 06:59 (419) are inside and 07:00 is not. Equal times
            // give an empty window.
            return (fromMins > toMins) ? (nowMins >= fromMins || nowMins < toMins)
                                       : (nowMins >= fromMins && nowMins < toMins);
        } catch (Exception e) { return false; }
    }
    private static int parseTimeMins(String t) {
        // Null counts as midnight; an hour with no minutes, like "7", gives 420.
        if (t == null) return 0;
        String[] p = t.split(":"); return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
    }
    public static String maskNumber(String number) {
        // Numbers under five characters become "***"; longer ones keep the first three and last
        // two, e.g. "+15551234567" becomes "+15***67".
        if (number == null || number.length() < 5) return "***";
        return number.substring(0, 3) + "***" + number.substring(number.length() - 2);
    }
}
