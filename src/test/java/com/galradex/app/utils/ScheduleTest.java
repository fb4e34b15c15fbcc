/*
 * Drives schedules end to end: the JavaScript bridge enqueues unique WorkManager jobs, and the
 * test runs each job's worker with the input WorkManager stored for it, then reads the preferences
 * it wrote. WorkManager is started through the androidx startup provider on each setUp, so
 * getInstance finds it without manual setup. Work database reads and worker execution share one
 * background thread. A second test checks ScheduleManager's delay arithmetic against each repeat
 * rule directly.
 */
package com.galradex.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.TestWorkerBuilder;

import com.galradex.app.services.ScheduleClearWorker;
import com.galradex.app.services.ScheduleWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Schedules through the bridge and WorkManager, initialised as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Single thread shared by the Room lookups and the worker runs, keeping both off the main
     * thread.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        AppPrefs.clearAll(context);
        // Runs the startup initialisers registered under this authority, which bring up
        // WorkManager; the preferences are cleared first so a fresh schedule starts from no
        // status.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.galradex.app.androidx-startup");
    }

    @Test
    public void scheduledStatusStartsClearsReEnrollsAndCancels() throws Exception {
        WebAppInterface bridge = new WebAppInterface(context);
        bridge.scheduleStatus("s1", "In class", "ti-book", "09:00", "10:00", "weekdays");
        WorkInfo start = enqueued("sched_start_s1");

        // The start worker copies the schedule into the current status, with the end time stored
        // as the availability time.
        assertEquals(ListenableWorker.Result.success(), runWhenDue(start, ScheduleWorker.class));
        assertTrue(AppPrefs.getBool(context, "status_active", false));
        assertEquals("In class", AppPrefs.getString(context, "status_text", ""));
        assertEquals("ti-book", AppPrefs.getString(context, "status_icon", ""));
        assertEquals("10:00", AppPrefs.getString(context, "status_avail", ""));
        // Running a repeating start queues a fresh start under the same unique name, so the newest
        // entry has a different id.
        assertNotEquals("weekdays re-enrolls a new start", start.getId(), enqueued("sched_start_s1").getId());

        assertEquals(ListenableWorker.Result.success(),
                runWhenDue(enqueued("sched_end_s1"), ScheduleClearWorker.class));
        assertFalse(AppPrefs.getBool(context, "status_active", true));
        // The clear writes an empty text rather than removing the key, so the null default is
        // never returned.
        assertEquals("", AppPrefs.getString(context, "status_text", null));

        bridge.cancelSchedule("s1");
        assertEquals(WorkInfo.State.CANCELLED, latest("sched_start_s1").getState());
        assertEquals(WorkInfo.State.CANCELLED, latest("sched_end_s1").getState());
    }

    @Test
    public void startDelayReachesTheFirstDayTheRepeatAllowsAtTheGivenTime() {
        for (String repeat : new String[] {"weekdays", "weekends", "once"}) {
            Calendar now = Calendar.getInstance();
            long delay = ScheduleManager.computeDelayMillis("09:00", repeat, false);
            Calendar at = Calendar.getInstance();
            // Rounds to the nearest minute to absorb the milliseconds that pass between reading
            // now and computing the delay.
            at.setTimeInMillis(Math.round((now.getTimeInMillis() + delay) / 60_000.0) * 60_000);
            assertEquals(repeat, 9 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
            assertTrue(repeat, allows(repeat, at));
            // Each earlier day at 09:00 that is still after now was a possible start; all of them
            // must fall on days the repeat forbids, and for "once" the loop never runs.
            for (at.add(Calendar.DAY_OF_YEAR, -1); at.after(now); at.add(Calendar.DAY_OF_YEAR, -1)) {
                assertFalse(repeat + " skipped an earlier day", allows(repeat, at));
            }
        }
        // The clear ignores the repeat rule: always within a day.
        assertTrue(ScheduleManager.computeDelayMillis("09:00", "weekends", true) <= 24 * 3600_000L);
    }

    private static boolean allows(String repeat, Calendar day) {
        boolean weekend = day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // weekdays needs a non-weekend day, weekends needs a weekend, and any other repeat accepts
        // every day.
        return repeat.equals("weekdays") ? !weekend : !repeat.equals("weekends") || weekend;
    }

    private WorkInfo latest(String name) throws Exception {
        // Blocks on the query future and takes the first entry of the list for that unique name.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().get(0);
    }

    private WorkInfo enqueued(String name) throws Exception {
        WorkInfo info = latest(name);
        assertEquals(name, WorkInfo.State.ENQUEUED, info.getState());
        // The name is the assertion message; a positive delay shows the job is waiting rather than
        // due.
        assertTrue(name, info.getInitialDelayMillis() > 0);
        return info;
    }

    /** Runs the enqueued job's worker with the input WorkManager stored for it, as it would when due. */
    private ListenableWorker.Result runWhenDue(WorkInfo info, Class<? extends Worker> type)
            throws Exception {
        // Room refuses the main thread, as on a device.
        WorkSpec spec = background.submit(() -> WorkManagerImpl.getInstance(context)
                .getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
        // Ensures the job was stored for the expected worker before running it.
        assertEquals(type.getName(), spec.workerClassName);
        // Calls doWork directly on this thread with the stored input, skipping the job's delay.
        return TestWorkerBuilder.from(context, type, background).setInputData(spec.input).build().doWork();
    }
}
