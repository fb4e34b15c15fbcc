/*
 * WorkManager job that ends the current status by resetting status_active, status_text and
 * status_avail in AppPrefs and broadcasting STATUS_CHANGED. It clears whatever status is active,
 * not only one a schedule set, and always reports success.
 */
package com.galradex.app.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galradex.app.utils.AppPrefs;

/**
 * WorkManager Worker: clears a status at the scheduled end time of a schedule.
 */
public class ScheduleClearWorker extends Worker {

    private static final String TAG = "ScheduleClearWorker";

    public ScheduleClearWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();

        // status_icon, status_no_time and status_since keep their old values; only the active
        // flag, text and availability are reset.
        AppPrefs.putBool(ctx, "status_active",    false);
        AppPrefs.putString(ctx, "status_text",    "");
        AppPrefs.putString(ctx, "status_avail",   "");

        Log.d(TAG, "Scheduled status cleared at end time");
        ctx.sendBroadcast(new Intent("com.galradex.STATUS_CHANGED"));

        return Result.success();
    }
}
