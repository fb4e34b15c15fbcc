/*
 * WorkManager job that turns on a scheduled status from its input Data and then sets up what
 * follows. If there is an end time, it asks ScheduleManager.scheduleClear for a clear; for
 * repeating schedules, it asks ScheduleManager.schedule for the next run. Unlike
 * AutoDetectService, it overwrites any status already active. Each run enrolls at most one next
 * run, so a repeat chain continues only while every run reaches the re-enroll step.
 */
package com.galradex.app.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galradex.app.utils.AppPrefs;
import com.galradex.app.utils.ScheduleManager;

/**
 * WorkManager Worker: fires when a scheduled status should activate.
 * Reads the schedule details from its WorkManager Data bundle (not AppPrefs).
 *
 * Data keys: sched_id, status_text, status_icon, start_time, end_time, repeat
 */
public class ScheduleWorker extends Worker {

    private static final String TAG = "ScheduleWorker";

    public ScheduleWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String schedId    = input.getString("sched_id");
        String statusText = input.getString("status_text");
        String statusIcon = input.getString("status_icon");
        String startTime  = input.getString("start_time");
        String endTime    = input.getString("end_time");
        String repeat     = input.getString("repeat");

        // Missing or empty text fails the work before any preference is touched. Because
        // re-enrollment never runs in that case, a repeating chain also ends here.
        if (statusText == null || statusText.isEmpty()) {
            Log.w(TAG, "No status text — skipping");
            return Result.failure();
        }

        Context ctx = getApplicationContext();

        // Activate the status
        AppPrefs.putBool(ctx, "status_active",    true);
        AppPrefs.putString(ctx, "status_text",    statusText);
        // When they are missing, the icon falls back to ti-clock and status_avail is stored as an
        // empty string.
        AppPrefs.putString(ctx, "status_icon",    statusIcon != null ? statusIcon : "ti-clock");
        AppPrefs.putString(ctx, "status_avail",   endTime != null ? endTime : "");
        // status_no_time is true exactly when the end time is null or empty, the same condition
        // that skips scheduleClear below.
        AppPrefs.putBool(ctx, "status_no_time",   endTime == null || endTime.isEmpty());
        AppPrefs.putLong(ctx, "status_since",     System.currentTimeMillis());

        Log.d(TAG, "Schedule activated: " + statusText);
        ctx.sendBroadcast(new Intent("com.galradex.STATUS_CHANGED"));

        // Schedule a clear at end time if set
        if (schedId != null && endTime != null && !endTime.isEmpty()) {
            // Without sched_id no clear is scheduled, so the status stays active even when an end
            // time is given.
            ScheduleManager.scheduleClear(ctx, schedId, endTime);
        }

        // Re-enroll repeating schedules
        if (schedId != null && repeat != null && !"once".equals(repeat) && startTime != null) {
            // Any repeat value other than once re-enrolls, including unrecognised ones, as long as
            // sched_id and start_time are present. The raw inputs are passed on, so a null icon
            // stays null rather than ti-clock.
            ScheduleManager.schedule(ctx, schedId, statusText, statusIcon,
                    startTime, endTime, repeat);
        }

        return Result.success();
    }
}
