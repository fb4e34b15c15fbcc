/*
 * Builds the app's three notifications: the ongoing one for the foreground service, a
 * per-recipient notice after a status SMS goes out, and one notice when auto-detect sets the
 * status. Each opens MainActivity on tap and posts on a fixed channel ID ("cb_foreground",
 * "cb_sms_sent", "cb_auto_detect"); on Android 8 and later those channels must already exist or
 * nothing shows. The foreground text reads the current status from AppPrefs when built, so it must
 * be rebuilt to show a change.
 */
package com.galradex.app.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.galradex.app.R;
import com.galradex.app.activities.MainActivity;

public class NotificationHelper {

    /**
     * ID_SMS_SENT also serves as an offset added to a number's hash for per-recipient IDs.
     */
    public static final int ID_FOREGROUND = 1001;
    public static final int ID_MISSED_CALL = 1002;
    public static final int ID_SMS_SENT    = 1003;
    public static final int ID_AUTO_DETECT = 1004;

    /**
     * Build the persistent foreground-service notification.
     * Minimum priority, hidden on the lock screen.
     */
    public static Notification buildForegroundNotification(Context ctx) {
        Intent openIntent = new Intent(ctx, MainActivity.class);
        // Request code 0 with no extras, so all three builders get the same PendingIntent;
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE);

        // MIN priority and SECRET visibility keep it quiet and off the lock screen; setOngoing
        // stops the user swiping it away.
        return new NotificationCompat.Builder(ctx, "cb_foreground")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("GalraDex is active")
                .setContentText("Monitoring missed calls · Status: " +
                        AppPrefs.getString(ctx, AppPrefs.KEY_STATUS_TEXT, "None set"))
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .build();
    }

    /**
     * Post a notification after a status SMS is sent.
     * Shows the contact name, or the masked number if there is none.
     */
    public static void showSmsSentNotification(Context ctx, String contactName,
                                               String number) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // A null or empty name falls back to the masked number, e.g. "5551234567" shows as
        // "555***67".
        String displayName = (contactName != null && !contactName.isEmpty())
                ? contactName : SmsHelper.maskNumber(number);

        Intent openIntent = new Intent(ctx, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE);

        // Its notify ID is number.hashCode() plus ID_SMS_SENT, so repeat sends to one number
        // replace a single notification; number must be non-null or hashCode throws.
        Notification n = new NotificationCompat.Builder(ctx, "cb_sms_sent")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Status SMS Sent")
                .setContentText("Sent to " + displayName)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        // One notification per recipient number
        nm.notify(number.hashCode() + ID_SMS_SENT, n);
    }

    /**
     * Lightweight notification when auto-detect changes status.
     */
    public static void showAutoDetectNotification(Context ctx, String statusText) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Intent openIntent = new Intent(ctx, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(ctx, "cb_auto_detect")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Status auto-set")
                .setContentText(statusText + " — auto-detected")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        // Fixed ID, so each new auto-detect notice replaces the last.
        nm.notify(ID_AUTO_DETECT, n);
    }
}
