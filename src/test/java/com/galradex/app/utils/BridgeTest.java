/*
 * Tests the Android bridge object that MainActivity registers on its WebView, calling its methods
 * as the page would and checking what reaches Android. This covers the permission request and its
 * result, starting and stopping MissedCallService, typed storage in AppPrefs, device readings,
 * sharing and vibration. setUp clears preferences, builds a fresh MainActivity and takes the
 * bridge from the WebView's Android interface. The default locale is saved at construction and
 * restored after each test because one test changes it.
 */
package com.galradex.app.utils;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.SEND_SMS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.galradex.app.R;
import com.galradex.app.activities.MainActivity;
import com.galradex.app.services.MissedCallService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Locale;

/** Permissions, service control, bridge state and device calls, on MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    private ShadowWebView webView;
    private WebAppInterface bridge;

    @Before
    public void setUp() {
        AppPrefs.clearAll(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        bridge = (WebAppInterface) webView.getJavascriptInterface("Android");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void grantedPermissionsStartTheServiceAndOfferTheBatteryDialog() {
        // The looper is idled so that the request has been made before its permissions are read
        // back.
        bridge.requestPermissions();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Five permissions in this order; the result array below follows the same order.
        assertEquals(List.of(POST_NOTIFICATIONS, READ_CALL_LOG, SEND_SMS, READ_CONTACTS, READ_CALENDAR),
                List.of(request.requestedPermissions));
        // Robolectric records requestPermissions as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(READ_CALL_LOG, SEND_SMS, READ_CONTACTS);
        // Notifications and calendar are denied here. Granting call log, SMS and contacts alone
        // still sets perms_done and starts the service, and the page hears about only those three.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {
                PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});

        assertTrue(AppPrefs.getBool(app, "perms_done", false));
        assertEquals(MissedCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("if(window.onPermissionResult) window.onPermissionResult({callLog:true,sms:true,contacts:true});",
                webView.getLastEvaluatedJavascript());

        // After the result, the battery-optimization dialog is showing; its positive button opens
        // the system screen for this package.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:com.galradex.app", settings.getDataString());
    }

    @Test
    public void serviceStartsShowsTheStatusAndStopsOnRequest() {
        AppPrefs.putString(app, "status_text", "Driving");
        bridge.startMissedCallService();
        // The bridge only asks Android for a start, and the test delivers that intent as the first
        // command.
        ServiceController<MissedCallService> service = Robolectric
                .buildService(MissedCallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(bridge.isServiceRunning());
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground text joins a fixed prefix and the stored status_text with " · Status: ".
        assertEquals("Monitoring missed calls · Status: Driving",
                foreground.extras.getString(Notification.EXTRA_TEXT));

        bridge.stopMissedCallService();
        // Stopping goes through a second start intent, delivered as command 2, after which the
        // service stops itself; isServiceRunning is checked only after destroy.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(bridge.isServiceRunning());
    }

    @Test
    public void bridgeKeepsTypedStateAndReadsTheDevice() {
        bridge.saveState("user_name", "Asha");
        bridge.saveBool("sms_enabled", false);
        bridge.saveLong("status_since", 42L);
        assertEquals("Asha", bridge.loadState("user_name", ""));
        assertFalse(bridge.loadBool("sms_enabled", true));
        assertEquals(42L, bridge.loadLong("status_since", 0));
        // Reading a boolean key as a string throws ClassCastException, so each key must be read
        // with the type it was saved with.
        assertThrows(ClassCastException.class, () -> bridge.loadState("sms_enabled", ""));
        bridge.clearAllData();
        // After clearAllData the default comes back, which shows the stored value is gone.
        assertEquals("gone", bridge.loadState("user_name", "gone"));

        // In the sticky battery intent, level 1 of scale 3 reads as 33, a whole percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 3));
        assertEquals(33, bridge.getBatteryLevel());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(bridge.isAirplaneModeOn());
        Locale.setDefault(Locale.FRANCE);
        // Only the language code is returned: fr, not fr_FR.
        assertEquals("fr", bridge.getDeviceLocale());
        assertEquals("2.0.0", bridge.getAppVersion());

        shadowOf(app).grantPermissions(READ_CALL_LOG);
        // Only the call log is granted, so the JSON has callLog true and the other four false,
        // with the keys in this order.
        assertEquals("{\"callLog\":true,\"sms\":false,\"contacts\":false,\"calendar\":false,\"notifications\":false}",
                bridge.getPermissionsState());

        bridge.shareText("Asha is driving");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an inner intent that carries the text as EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Asha is driving", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.vibrate(30);
        // vibrate hands its milliseconds to the system Vibrator unchanged.
        assertEquals(30, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
