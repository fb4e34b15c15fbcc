/*
 * Robolectric tests of how the app starts. They cover the application object and its notification
 * channels, the launcher path from the splash to MainActivity, and the WebView page with its
 * JavaScript bridge and Back handling. They also cover the broadcast receivers MainActivity
 * registers below Android 13 and the generated view bindings. Most assertions read what
 * Robolectric recorded, such as started activities, evaluated JavaScript and registered receivers,
 * rather than calling into the code under test.
 */
package com.galradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galradex.app.activities.MainActivity;
import com.galradex.app.activities.SplashActivity;
import com.galradex.app.databinding.ActivityMainBinding;
import com.galradex.app.databinding.ActivitySplashBinding;
import com.galradex.app.utils.AppPrefs;
import com.galradex.app.utils.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** App start, splash, main screen and view bindings: the app starts as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The application Robolectric builds from the manifest; the first test checks that it is
     * GalraDexApp, so whatever it does on creation has run before each test body.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearPrefs() {
        // Stored preferences are wiped before every test so that a value written by one test
        // cannot change another test's result.
        AppPrefs.clearAll(context);
    }

    @Test
    public void appStartCreatesTheFourChannels() {
        assertTrue(context instanceof GalraDexApp);
        // The channel ids are sorted before comparing, so the check does not depend on creation
        // order; there must be exactly these four and no others.
        List<String> ids = context.getSystemService(NotificationManager.class)
                .getNotificationChannels().stream()
                .map(NotificationChannel::getId).sorted().collect(Collectors.toList());
        assertEquals(List.of("cb_auto_detect", "cb_foreground", "cb_missed_call", "cb_sms_sent"), ids);
    }

    @Test
    public void launchIntentShowsSplashThenMainActivity() {
        // Resolves the launcher entry from the manifest the way the system does, so changing the
        // launcher activity makes this test fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash binding is rebuilt from the first child of the content frame, which is the
        // root setContentView placed there, so the test can read the texts the layout shows.
        ActivitySplashBinding binding = ActivitySplashBinding.bind(
                ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("GalraDex", binding.splashName.getText().toString());
        assertEquals(context.getString(R.string.app_tagline), binding.splashTag.getText().toString());

        // Advancing the main looper clock by 2000 ms passes the 1200 ms splash delay, so the
        // posted runnable runs: it starts MainActivity and calls finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainActivityLoadsThePageWithTheBridgeAndBackFallsBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        // The page is a bundled asset, and the bridge object is registered under the JavaScript
        // name Android.
        assertEquals("file:///android_asset/www/index.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof WebAppInterface);

        // onPageFinished is called by hand because the shadow WebView loads nothing. The injected
        // script sets the bridge flag and the permission state before it calls the page's ready
        // hook, so that hook already sees both.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        String injected = shadow.getLastEvaluatedJavascript();
        assertTrue(injected, injected.startsWith("window._androidBridge = true;window._permState = {"));
        assertTrue(injected, injected.endsWith("if(window.onAndroidReady) window.onAndroidReady();"));

        // Back goes to the page first; when the page replies "false", the activity finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.handleAndroidBack && window.handleAndroidBack();",
                shadow.getLastEvaluatedJavascript());
        ValueCallback<String> pageReply = shadow.getLastEvaluatedJavascriptCallback();
        pageReply.onReceiveValue("false");
        assertTrue(activity.isFinishing());
        // Should the activity stay, the next Back asks the page again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Each Back evaluates the script again with a new callback instead of reusing the earlier
        // one.
        assertNotSame(pageReply, shadow.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void belowAndroid13ThePageTakesBroadcastsOnlyFromThisApp() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 32 only while the activity is created. The finally block
        // restores it, so later tests see the real level even if creation throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        String permission = "com.galradex.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        // The permission has signature protection, so apart from this app only apps signed with
        // the same key can hold it.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                context.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
        // Keeps only the receivers whose class is nested in MainActivity. There must be three, and
        // each must be registered with that permission as the one a sender needs.
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getEnclosingClass() == MainActivity.class)
                .collect(Collectors.toList());
        assertEquals(3, receivers.size());
        for (ShadowApplication.Wrapper receiver : receivers) {
            assertEquals(permission, receiver.broadcastPermission);
        }

        // A status-change broadcast sent by the app itself gets through, and MainActivity passes
        // it on to the page's onNativeStatusChanged hook.
        context.sendBroadcast(new Intent("com.galradex.STATUS_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertEquals("if(window.onNativeStatusChanged) window.onNativeStatusChanged();",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript());
    }

    @Test
    public void bindingsBindTheirViewsAndNameAMissingId() {
        LayoutInflater inflater = LayoutInflater.from(context);
        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertSame(main.webview, main.getRoot().findViewById(R.id.webview));
        ActivitySplashBinding splash = ActivitySplashBinding.inflate(inflater);
        assertNotNull(splash.splashIcon);
        assertSame(splash.splashTag, splash.getRoot().findViewById(R.id.splash_tag));

        // Once splash_name is removed, bind fails with a NullPointerException whose message gives
        // the full resource name of the missing id.
        splash.getRoot().removeView(splash.splashName);
        try {
            ActivitySplashBinding.bind(splash.getRoot());
            throw new AssertionError("bind accepted a layout without splash_name");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.galradex.app:id/splash_name", e.getMessage());
        }
    }
}
