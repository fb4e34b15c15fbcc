/*
 * Starts MissedCallService in the foreground when any broadcast with a non-null action arrives,
 * but only after two AppPrefs flags are both true. startService is public and static, so the same
 * start path with ACTION_START can be called without a broadcast.
 */
package com.galradex.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galradex.app.services.MissedCallService;
import com.galradex.app.utils.AppPrefs;

/**
 * Starts MissedCallService on boot/update broadcasts, but only once the user
 * has completed onboarding and granted permissions.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        Log.d(TAG, "Boot/update received: " + action);

        // Both flags default to false, so a device where they were never stored does not start the
        // service.
        boolean onboardDone = AppPrefs.getBool(context, "onboard_done", false);
        boolean permsDone   = AppPrefs.getBool(context, "perms_done", false);

        if (onboardDone && permsDone) {
            startService(context);
        }
    }

    public static void startService(Context context) {
        Intent svc = new Intent(context, MissedCallService.class);
        svc.setAction(MissedCallService.ACTION_START);
        // startForegroundService obliges the started service to call startForeground promptly, and
        // MissedCallService does so as the first step of onStartCommand.
        context.startForegroundService(svc);
        Log.d(TAG, "MissedCallService started");
    }
}
