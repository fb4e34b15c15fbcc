package com.galradex.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.android.internal.telephony.ISms;
import com.galradex.app.R;
import com.galradex.app.activities.MainActivity;
import com.galradex.app.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

/** Missed call to status SMS, the SMS result, boot, and the one-off SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    /**
     * The caller number, used both by setUp's contact row and by the tests; the per-caller notice
     * id is derived from its hashCode.
     */
    private static final String CALLER = "+15550101";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Stands in for the phone's call-log and contacts providers, which the host owns. */
    public static class PhoneProvider extends ContentProvider {
        /**
         * An in-memory database holding both tables; each provider instance creates its own.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null opens an in-memory database. Its columns use the same names as the
            // CallLog.Calls and PhoneLookup fields.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER, name TEXT)");
            db.execSQL("CREATE TABLE phone_lookup (number TEXT, display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Contact lookups are recognised by their authority. A PhoneLookup URI ends in the
            // number, so its last path segment is matched against number. Every other query goes
            // to the calls table with the caller's selection and order.
            if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
                return db.query("phone_lookup", projection, "number = ?",
                        new String[] {uri.getLastPathSegment()}, null, null, null);
            }
            return db.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long row = db.insert(uri.getPathSegments().get(0), null, values);
            // Without this notifyChange, an observer watching the URI would not learn of the new
            // row.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, row);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        AppPrefs.clearAll(app);
        // Clears the recorded send so that one left over from an earlier test cannot satisfy or
        // fail this test's checks.
        sms().clearLastSentMultipartTextMessageParams();
        // The phone's SMS service, which SmsManager.divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override public int getPreferredSmsSubscription() { return 1; }
            @Override public IBinder asBinder() { return new Binder(); }
        });
        // The same provider class is registered under both authorities, and each registration has
        // its own database.
        Robolectric.buildContentProvider(PhoneProvider.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(PhoneProvider.class).create(ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put("number", CALLER);
        contact.put("display_name", "Ravi Kumar");
        // Only this number is a contact, so the unknown caller in another test finds no match.
        app.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contact);
        AppPrefs.putString(app, "user_name", "Asha");
        AppPrefs.putString(app, "status_text", "In a Meeting");
        AppPrefs.putString(app, "status_avail", "15:00");
        // Every test starts with the status active and its text and available time set, which is
        // what the SMS text is built from.
        AppPrefs.putBool(app, "status_active", true);
    }

    private void phoneStates(String... states) {
        // Each state is delivered and handled before the next, so the receiver sees them in the
        // given order.
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            ShadowLooper.idleMainLooper();
        }
    }

    /** The receiver's start, carried out as Android would, then a missed call from the number. */
    private MissedCallService missedCall(String number) {
        // RINGING followed by IDLE, with no OFFHOOK in between, is the missed-call sequence that
        // starts the service.
        phoneStates(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MissedCallService.class.getName(), start.getComponent().getClassName());
        MissedCallService service = Robolectric.buildService(MissedCallService.class, start)
                .create().startCommand(0, 1).get();

        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return service;
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void missedCallWhileAStatusIsActiveTextsTheCaller() {
        MissedCallService service = missedCall(CALLER);
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("GalraDex is active", foreground.extras.getString(Notification.EXTRA_TITLE));

        // The dash is outside the GSM alphabet, so the text goes out in two UCS-2 parts.
        ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
        assertEquals(CALLER, sent.getDestinationAddress());
        // The text is the user name, "is currently", the status text in lowercase, "and may be
        // available after", the available time, and then the sign-off. At 84 characters it is
        // longer than the 70 characters a single UCS-2 SMS holds.
        assertEquals("Asha is currently in a meeting and may be available after 15:00. — Sent via GalraDex",
                String.join("", sent.getParts()));
        assertEquals(2, sent.getParts().size());
        // Only the last part carries a sent PendingIntent and the first part's is null, so the
        // send result is reported once.
        assertNull(sent.getSentIntents().get(0));

        // The notice id is the caller number's hashCode plus 1003, so each caller gets a separate
        // notice.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(CALLER.hashCode() + 1003);
        assertEquals("Status SMS Sent", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sent to Ravi Kumar", notice.extras.getString(Notification.EXTRA_TEXT));

        String log = AppPrefs.getString(app, "call_log_json", "");
        assertTrue(log, log.matches("\\[\\{.*\"name\":\"Ravi Kumar\".*\\}\\]"));
        // The call entry stores the contact's name, initials taken from the first letters of the
        // name's two words, and smsSent true.
        assertTrue(log, log.contains("\"initials\":\"RK\"") && log.contains("\"smsSent\":true"));
        String stats = AppPrefs.getString(app, "stats_json", "");
        // The counters appear as 1.0, so they are stored as floating-point numbers in the JSON.
        assertTrue(stats, stats.contains("\"totalMissed\":1.0") && stats.contains("\"totalSms\":1.0"));
    }

    @Test
    public void answeredCallsAndUnknownCallersUnderContactsOnlyGetNoSms() {
        // OFFHOOK between RINGING and IDLE means the call was answered, so no service is started.
        phoneStates(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());

        AppPrefs.putString(app, "who_setting", "contacts");
        // With who_setting set to contacts, a number that is not in phone_lookup gets neither an
        // SMS nor a call-log entry.
        missedCall("+15550199");
        assertNull(sms().getLastSentMultipartTextMessageParams());
        assertEquals("[]", AppPrefs.getString(app, "call_log_json", "[]"));
    }

    @Test
    public void failedSendReachesThePageWithItsReason() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        missedCall(CALLER);
        // The send result arrives on the second part's PendingIntent, and RESULT_ERROR_RADIO_OFF
        // reaches the page as the reason radio_off.
        sms().getLastSentMultipartTextMessageParams().getSentIntents().get(1).send(SmsManager.RESULT_ERROR_RADIO_OFF);
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("if(window.onNativeSmsFailed) window.onNativeSmsFailed('radio_off');",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The failed number stays within the app.
        Intent failure = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.galradex.SMS_SEND_FAILED".equals(i.getAction())).findFirst().get();
        // The failure broadcast is limited to this app's package.
        assertEquals(app.getPackageName(), failure.getPackage());
    }

    @Test
    public void smsSenderServiceSendsOneSmsAndStops() {
        Intent intent = new Intent(app, SmsSenderService.class)
                .putExtra(SmsSenderService.EXTRA_NUMBER, CALLER)
                .putExtra(SmsSenderService.EXTRA_MESSAGE, "Back at 5");
        SmsSenderService service = Robolectric.buildService(SmsSenderService.class, intent)
                .create().startCommand(0, 1).get();
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals(CALLER, sent.getDestinationAddress());
        assertEquals("Back at 5", sent.getText());
        // The service stops itself after its single send.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheServiceOnlyAfterOnboardingAndPermissions() {
        // With only onboarding done and perms_done unset, boot starts nothing.
        AppPrefs.putBool(app, "onboard_done", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        AppPrefs.putBool(app, "perms_done", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        // Once both flags are set, boot starts MissedCallService with ACTION_START.
        assertEquals(MissedCallService.ACTION_START, start.getAction());
        assertEquals(MissedCallService.class.getName(), start.getComponent().getClassName());
    }
}
