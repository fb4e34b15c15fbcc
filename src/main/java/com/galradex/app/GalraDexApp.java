/*
 * Registers the app's four notification channels from the Application's onCreate, so the IDs in
 * the public constants exist before any component posts to them. Each channel gets its own
 * importance, name and description, and the foreground channel also hides its launcher badge.
 */
package com.galradex.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public class GalraDexApp extends Application {

    /**
     * Other code passes these IDs when posting notifications, so they must match the strings
     * registered below.
     */
    public static final String CHANNEL_FOREGROUND    = "cb_foreground";
    public static final String CHANNEL_MISSED_CALL   = "cb_missed_call";
    public static final String CHANNEL_SMS_SENT      = "cb_sms_sent";
    public static final String CHANNEL_AUTO_DETECT   = "cb_auto_detect";

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so the
        // channels exist by the time those components post.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a manager there is nothing to register against, so no channel is created.
        if (nm == null) return;

        // Foreground service — minimum importance so it's silent
        NotificationChannel fg = new NotificationChannel(
                CHANNEL_FOREGROUND,
                "GalraDex Active",
                NotificationManager.IMPORTANCE_MIN);
        fg.setDescription("Keeps GalraDex running to detect missed calls");
        fg.setShowBadge(false);
        // Registering an existing ID again does not reset the importance the user chose, so
        // running this on every launch is harmless.
        nm.createNotificationChannel(fg);

        // Missed call alert — default importance
        NotificationChannel mc = new NotificationChannel(
                CHANNEL_MISSED_CALL,
                "Missed Call Alerts",
                NotificationManager.IMPORTANCE_DEFAULT);
        mc.setDescription("Notifies when a missed call SMS was sent");
        nm.createNotificationChannel(mc);

        // SMS sent confirmation
        NotificationChannel sms = new NotificationChannel(
                CHANNEL_SMS_SENT,
                "SMS Sent",
                NotificationManager.IMPORTANCE_LOW);
        sms.setDescription("Confirms SMS was sent to caller");
        nm.createNotificationChannel(sms);

        // Auto-detect status
        NotificationChannel ad = new NotificationChannel(
                CHANNEL_AUTO_DETECT,
                "Auto-detect Status",
                NotificationManager.IMPORTANCE_DEFAULT);
        ad.setDescription("Notifies when status was auto-detected");
        nm.createNotificationChannel(ad);
    }
}
