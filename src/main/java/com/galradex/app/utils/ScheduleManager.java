/*
 * Turns a schedule's HH:mm start and end times into delayed one-shot WorkManager jobs. schedule()
 * queues ScheduleWorker with the schedule's fields as input data, scheduleClear() queues
 * ScheduleClearWorker for the end time, and cancel() removes both. Jobs are unique per schedule ID
 * and replaced when queued again, so rescheduling an ID moves its job rather than duplicating it.
 * Delays come from computeDelayMillis, which finds the next matching wall-clock time in the
 * device's default time zone.
 */
package com.galradex.app.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.galradex.app.services.ScheduleClearWorker;
import com.galradex.app.services.ScheduleWorker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * ScheduleManager — schedules status start and end times as unique WorkManager jobs.
 */
public class ScheduleManager {

    /**
     * Keys of the input Data passed to the workers.
     */
    public static final String KEY_SCHED_ID    = "sched_id";
    public static final String KEY_STATUS_TEXT = "status_text";
    public static final String KEY_STATUS_ICON = "status_icon";
    public static final String KEY_START_TIME  = "start_time";
    public static final String KEY_END_TIME    = "end_time";
    public static final String KEY_REPEAT      = "repeat";

    /**
     * Start and end jobs get separate names, so each can be replaced or cancelled on its own.
     */
    private static String startWorkName(String id) { return "sched_start_" + id; }
    private static String endWorkName(String id)   { return "sched_end_" + id; }

    public static void schedule(Context ctx, String schedId, String statusText,
                                String statusIcon, String startTime,
                                String endTime, String repeat) {
        // The delay honours the repeat rule, e.g. a "weekdays" 09:00 schedule set Friday at 20:00
        // steps Sat, Sun, Mon and waits about 61 hours.
        long startDelay = computeDelayMillis(startTime, repeat, false);

        Data d = new Data.Builder()
                .putString(KEY_SCHED_ID, schedId)
                .putString(KEY_STATUS_TEXT, statusText)
                .putString(KEY_STATUS_ICON, statusIcon)
                .putString(KEY_START_TIME, startTime)
                .putString(KEY_END_TIME, endTime)
                .putString(KEY_REPEAT, repeat)
                .build();

        OneTimeWorkRequest startReq = new OneTimeWorkRequest.Builder(ScheduleWorker.class)
                .setInitialDelay(startDelay, TimeUnit.MILLISECONDS)
                .setInputData(d).build();

        // REPLACE drops any pending start job for this ID first. Only this one occurrence is
        // queued here.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                startWorkName(schedId), ExistingWorkPolicy.REPLACE, startReq);
    }

    /**
     * Schedule "clear status" at the next occurrence of endTime.
     * Does nothing if no end time is given.
     */
    public static void scheduleClear(Context ctx, String schedId, String endTime) {
        // With no end time it returns early, and any clear job already queued for this ID stays.
        if (endTime == null || endTime.isEmpty()) return;
        
        // setTo=true skips the repeat check, so the clear fires at the next endTime, today if
        // still ahead and otherwise tomorrow; "once" has no effect.
        long endDelay = computeDelayMillis(endTime, "once", true); // setTo=true

        Data d = new Data.Builder()
                .putString(KEY_SCHED_ID, schedId)
                .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ScheduleClearWorker.class)
                .setInitialDelay(endDelay, TimeUnit.MILLISECONDS)
                .setInputData(d).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                endWorkName(schedId), ExistingWorkPolicy.REPLACE, req);

    }

    /**
     * Cancelling a name with no queued work has no effect.
     */
    public static void cancel(Context ctx, String schedId) {
        WorkManager.getInstance(ctx).cancelUniqueWork(startWorkName(schedId));
        WorkManager.getInstance(ctx).cancelUniqueWork(endWorkName(schedId));
    }

    /** Delay until the next HH:mm; unless setTo, skip days that don't match repeat. */
    static long computeDelayMillis(String timeHHMM, String repeat, boolean setTo) {
        // An unparseable time falls back to 09:00 through parseHm.
        int[] hm = parseHm(timeHHMM);
        Calendar now = Calendar.getInstance();
        Calendar target = (Calendar) now.clone();
        target.set(Calendar.HOUR_OF_DAY, hm[0]);
        target.set(Calendar.MINUTE, hm[1]);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to tomorrow, e.g. at 14:30 both 14:30 and 09:00
        // become tomorrow.
        if (!target.after(now)) target.add(Calendar.DAY_OF_YEAR, 1);

        if (!setTo) {
            // Capped at eight one-day steps; the rules handled below are met within five, e.g.
            // "weekends" from Monday reaches Saturday.
            for (int i = 0; i < 8; i++) {
                if (matchesRepeat(target, repeat)) break;
                target.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        // Clamped so the delay is never negative.
        return Math.max(0, target.getTimeInMillis() - now.getTimeInMillis());
    }

    private static boolean matchesRepeat(Calendar c, String repeat) {
        // Null, or any value other than "weekdays" and "weekends", such as "once", matches every
        // day.
        if (repeat == null) return true;
        int dow = c.get(Calendar.DAY_OF_WEEK);
        return switch (repeat) {
            case "weekdays"  -> dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
            case "weekends"  -> dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
            default          -> true;
        };
    }

    private static int[] parseHm(String t) {
        try {
            String[] p = t.split(":");
            // Null input, missing minutes or non-digits throw and give 09:00; out-of-range values
            // like "25:70" parse, and lenient Calendar rolls them to 02:10 the next day.
            return new int[]{ Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
        } catch (Exception e) { return new int[]{ 9, 0 }; }
    }
}
