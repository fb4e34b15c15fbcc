/*
 * Checks the message, send-result and initials rules, each test starting from one shared baseline
 * in the stored preferences and reading the result through the app's helpers. setUp wipes every
 * preference and stores a busy status named Asha that is available at 15:00; each test then
 * changes only the keys it exercises. The quiet-hours test moves the default time zone with
 * clockAt, and restoreZone puts back the zone captured when the instance was built. The
 * send-result test drives the delivery receiver through real ordered broadcasts and reads back
 * what it rebroadcast.
 */
package com.galradex.app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

import com.galradex.app.receivers.SmsDeliveryReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules the SMS jobs rest on: message wording, send results, initials. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test runs so that restoreZone can undo the zone that clockAt installs.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        AppPrefs.clearAll(app);
        AppPrefs.putString(app, "user_name", "Asha");
        AppPrefs.putString(app, "status_text", "Busy");
        AppPrefs.putString(app, "status_avail", "15:00");
        AppPrefs.putBool(app, "status_active", true);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the local time is now hh:mm. */
    private static void clockAt(int hh, int mm) {
        long day = 24 * 3600_000L;
        // Target local millisecond of the day minus the current UTC millisecond of the day,
        // wrapped into zero up to one day; for example, at 20:00 UTC a target of 23:30 gives 3.5
        // hours.
        long offset = Math.floorMod((hh * 60 + mm) * 60_000L - System.currentTimeMillis() % day, day);
        // Offsets above half a day become negative so the value stays within plus or minus twelve
        // hours and fits the int the zone needs; at 20:00 UTC a target of 10:00 gives 14 hours,
        // which becomes minus 10.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private String message() {
        return SmsHelper.buildMessage(app);
    }

    @Test
    public void languageAndTemplateFallBackAndTimeIsLeftOutWhenAsked() {
        AppPrefs.putString(app, "global_template", "brief");
        AppPrefs.putString(app, "lang", "fr");
        // The stored status "Busy" appears lowercased, and "fr" has its own wording while "de"
        // gets the English text.
        assertEquals("Asha: busy. Retour à 15:00. — GalraDex", message());
        AppPrefs.putString(app, "lang", "de");
        assertEquals("Asha: busy. Back at 15:00. — GalraDex", message());
        AppPrefs.putString(app, "global_template", "poetic");
        assertEquals("Asha is currently busy and may be available after 15:00. — Sent via GalraDex", message());

        AppPrefs.putBool(app, "include_time", false);
        assertEquals("Asha is currently busy and will respond when available. — Sent via GalraDex", message());
        AppPrefs.putBool(app, "include_time", true);
        // Turning include_time back on is not enough: status_no_time alone still drops the time.
        AppPrefs.putBool(app, "status_no_time", true);
        assertEquals("Asha is currently busy and will respond when available. — Sent via GalraDex", message());
    }

    @Test
    public void customTextFillsEveryTokenAndFallsBackWhenEmpty() {
        AppPrefs.putString(app, "global_template", "custom");
        AppPrefs.putBool(app, "status_no_time", true);
        AppPrefs.putString(app, "custom_template_text", "{name} is {status} till {time}, {name} says");
        // Every copy of a token is replaced, and {time} is still filled even though status_no_time
        // is set.
        assertEquals("Asha is busy till 15:00, Asha says", message());
        AppPrefs.putString(app, "custom_template_text", "");
        // An empty custom text falls back to the "name: status" form.
        assertEquals("Asha: busy", message());
    }

    @Test
    public void quietHoursAcrossMidnightGiveTheirStatusOnlyInsideTheWindow() {
        // With no active status, the wording can only come from the quiet-hours settings.
        AppPrefs.putBool(app, "status_active", false);
        AppPrefs.putString(app, "global_template", "custom");
        AppPrefs.putString(app, "custom_template_text", "{status}");
        AppPrefs.putBool(app, "dnd_enabled", true);
        AppPrefs.putString(app, "dnd_from", "22:00");
        AppPrefs.putString(app, "dnd_to", "07:00");
        AppPrefs.putString(app, "dnd_status_text", "Asleep");
        List<String> seen = new ArrayList<>();
        for (int[] at : new int[][] {{23, 30}, {6, 59}, {7, 0}, {21, 59}}) {
            clockAt(at[0], at[1]);
            seen.add(message());
        }
        // The window wraps midnight: 23:30 and 06:59 fall inside it, 07:00 shows the end is
        // excluded, and 21:59 is just before the start.
        assertEquals(List.of("asleep", "asleep", "unavailable", "unavailable"), seen);
    }

    @Test
    public void failedSendsAreRebroadcastWithTheirReason() {
        int[] codes = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NO_SERVICE,
                SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_RADIO_OFF,
                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, 7};
        for (int code : codes) {
            for (String action : new String[] {SmsHelper.ACTION_SENT, SmsHelper.ACTION_DELIVERED}) {
                Intent result = new Intent(action).setClass(app, SmsDeliveryReceiver.class)
                        .putExtra("to_number", "+15550101");
                // The code travels as the broadcast's initial result code, which the receiver
                // reads as the send outcome.
                app.sendOrderedBroadcast(result, null, null, null, code, null, null);
                // Runs the queued receiver so that its rebroadcast is recorded before the next
                // code is sent.
                ShadowLooper.idleMainLooper();
            }
        }
        List<String> reasons = new ArrayList<>();
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("com.galradex.SMS_SEND_FAILED".equals(sent.getAction())) {
                assertEquals("+15550101", sent.getStringExtra("to_number"));
                reasons.add(sent.getStringExtra("reason"));
            }
        }
        // Six reasons for twelve non-OK broadcasts means exactly one of the two actions
        // rebroadcasts each failure and RESULT_OK rebroadcasts none; an unlisted code such as 7 is
        // reported as unknown_7.
        assertEquals(Arrays.asList("generic_failure", "no_service", "null_pdu", "radio_off", "limit_exceeded",
                "unknown_7"), reasons);
    }

    @Test
    public void initialsTakeTheFirstTwoWords() {
        // Spaces around and between words are skipped, and a third word adds nothing.
        assertEquals("AB", CallLogHelper.getInitials("  ada  byron king "));
        assertEquals("+", CallLogHelper.getInitials("+15550101"));
        assertEquals("?", CallLogHelper.getInitials(null));
        // A null name gives "?", while a name made only of spaces gives an empty string.
        assertEquals("", CallLogHelper.getInitials("   "));
    }
}
