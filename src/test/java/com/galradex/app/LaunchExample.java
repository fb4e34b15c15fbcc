/*
 * Starts the app the way the launcher would. It resolves the package's launch intent, builds that
 * activity and advances the main looper two seconds so the splash hands over. It then builds the
 * activity the splash started and prints the two class names, the WebView's loaded URL and the
 * class behind the Android bridge.
 */
package com.galradex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: launches the app in Robolectric as Android does, from the launch
 * intent the manifest resolves to, through the splash, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(intent);
        // Two seconds of looper time covers the splash delay; without it, getNextStartedActivity
        // returns null and start fails on the null intent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity main = start(shadowOf(splash).getNextStartedActivity());

        WebView webView = main.findViewById(R.id.webview);
        System.out.println("launcher: " + splash.getClass().getSimpleName());
        System.out.println("activity: " + main.getClass().getSimpleName());
        System.out.println("url:      " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge:   Android -> "
                + shadowOf(webView).getJavascriptInterface("Android").getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by name from the intent's component, so whichever activity
        // the intent resolves to gets built. The cast is unchecked because forName returns
        // Class<?>.
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
