/*
 * Hosts a bundled web page in a WebView and links it to native Android through a JavaScript bridge
 * object and evaluateJavascript calls. Page load and resume push device info, permission state and
 * battery status into the page. Three app-private broadcasts trigger a permission request, a
 * status refresh or an SMS failure callback. The permission flow asks only for what is missing,
 * reports the three core grants to the page, and starts the background service once all three
 * hold. It then offers the battery optimization exemption. A stored flag lets later launches start
 * the service directly.
 */
package com.galradex.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galradex.app.R;
import com.galradex.app.receivers.BootReceiver;
import com.galradex.app.utils.AppPrefs;
import com.galradex.app.utils.WebAppInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Assigned in onCreate before the receivers and back callback are registered, and those use it
     * without a null check.
     */
    private WebView webView;

    // Requests runtime permissions and reports the outcome to the web app
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPermissionResults);

    /**
     * Lets other parts of the app start the permission flow by sending the REQUEST_PERMISSIONS
     * broadcast registered below.
     */
    private final BroadcastReceiver permRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Permission broadcast received");
            requestAllPermissions();
        }
    };

    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // evaluateJavascript must run on the UI thread; the page hook is called only if the
            // page defined it.
            runOnUiThread(() ->
                    webView.evaluateJavascript(
                            "if(window.onNativeStatusChanged) window.onNativeStatusChanged();",
                            null));
        }
    };

    private final BroadcastReceiver smsFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Single quotes are stripped because the reason is spliced into a single-quoted JS
            // string literal, e.g. it's becomes its. A missing extra becomes unknown.
            String safeReason = reason != null ? reason.replace("'", "") : "unknown";
            String script = "if(window.onNativeSmsFailed) window.onNativeSmsFailed('" + safeReason + "');";
            runOnUiThread(() -> webView.evaluateJavascript(script, null));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        // The bridge and clients are set before the page loads, so the first onPageFinished
        // already injects device info. Receivers are registered after webView is assigned because
        // they call into it.
        setupWebView();
        loadApp();
        registerReceivers();

        // Back button is handled by the web app first; falls back to default when it returns false
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The result is the JSON text of the page's return value, so only an explicit
                // false falls through to default handling. A missing handler yields null, and then
                // back does nothing.
                webView.evaluateJavascript(
                        "window.handleAndroidBack && window.handleAndroidBack();",
                        result -> {
                            if ("false".equals(result)) {
                                // Disabling this callback first stops the re-dispatched press from
                                // landing here again and looping.
                                setEnabled(false);
                                getOnBackPressedDispatcher().onBackPressed();
                                // The activity may stay in the back: ask the page again next time
                                setEnabled(true);
                            }
                        });
            }
        });

        // If permissions already granted, start service
        if (AppPrefs.getBool(this, "perms_done", false)) {
            BootReceiver.startService(this);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMediaPlaybackRequiresUserGesture(false);

        // Inject native bridge
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Local asset pages and about: URLs stay in the WebView. Any other URL, such as an
                // https link, goes to whatever app handles ACTION_VIEW, and returning true cancels
                // the load here.
                if (url.startsWith("file://") || url.startsWith("about:")) {
                    return false;
                }
                // Open external links in browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every completed load, so each reload gets the bridge globals again.
                injectDeviceInfo();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("WebViewConsole", msg.message() + " [" + msg.lineNumber() + "]");
                // Returning true marks the message handled once it is copied to logcat.
                return true;
            }
        });

        WebView.setWebContentsDebuggingEnabled(false);
    }

    private void loadApp() {
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Builds a single script that sets the globals before calling onAndroidReady, so the page hook
     * sees them already set. The permission state is inserted as a raw JS expression, while the
     * locale is wrapped in single quotes.
     */
    private void injectDeviceInfo() {
        // Tell the web app we're running on native Android
        String script = "window._androidBridge = true;" +
                "window._permState = " + new WebAppInterface(this).getPermissionsState() + ";" +
                "window._deviceLocale = '" + new WebAppInterface(this).getDeviceLocale() + "';" +
                "if(window.onAndroidReady) window.onAndroidReady();";
        webView.evaluateJavascript(script, null);
    }

    private void requestAllPermissions() {

        Log.d(TAG, "requestAllPermissions() called");

        // Collects, in order, only the permissions not yet granted: notifications on Android 13+,
        // then the three core ones, then calendar.
        List<String> needed = new ArrayList<>();

        String[] perms = {
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS
        };

        // Requested with the rest but not checked in onPermissionResults, so denying it does not
        // stop the service from starting.
        String[] optionalPerms = {
                Manifest.permission.READ_CALENDAR
        };

        // POST_NOTIFICATIONS required on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        for (String p : perms) {

            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {

                needed.add(p);
            }
        }

        for (String p : optionalPerms) {

            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {

                needed.add(p);
            }
        }

        if (!needed.isEmpty()) {
            Log.d(TAG, "Permissions list = " + needed);

            permLauncher.launch(needed.toArray(new String[0]));

        } else {
            // With nothing to ask, the results are reported straight away, so the page still gets
            // its callback and the service can start. The empty map is never read.
            onPermissionResults(new HashMap<>());
        }
    }

    /**
     * Ignores the results map and re-reads each core permission, so both call paths report the
     * same state. Example: call log and SMS granted but contacts denied gives callLog:true,
     * sms:true, contacts:false, and the service is not started.
     */
    private void onPermissionResults(Map<String, Boolean> results) {
        boolean callLog = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
        boolean sms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
        boolean contacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        boolean allCore = callLog && sms && contacts;

        // Notify web app
        String script = "if(window.onPermissionResult) window.onPermissionResult({" +
                "callLog:" + callLog + "," +
                "sms:" + sms + "," +
                "contacts:" + contacts +
                "});";
        webView.evaluateJavascript(script, null);

        // The service starts only when all three core permissions hold. The battery dialog that
        // follows is shown either way.
        if (allCore) {
            onAllPermissionsGranted();
        }

        // Show Battery Optimization Dialog after permissions
        showBatteryOptimizationDialog();
    }

    private void onAllPermissionsGranted() {
        // Stored before the service starts so that the next onCreate can start it without asking
        // again.
        AppPrefs.putBool(this, "perms_done", true);
        BootReceiver.startService(this);
        Log.d(TAG, "All core permissions granted — service started");
    }

    // Show dialog explaining battery optimization
    private void showBatteryOptimizationDialog() {

        // Not cancelable, so the user must pick Continue or Skip, and Skip only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle("Background Access Required")
                .setMessage(
                        "GalraDex needs to run in the background to detect missed calls and send automatic SMS replies.\n\n" +
                                "Please select:\n\n" +
                                "✓ No restrictions (Recommended)\n\n" +
                                "Other options may affect functionality:\n\n" +
                                "• Battery Saver\n" +
                                "Android may pause GalraDex when the phone is idle.\n\n" +
                                "• Close apps after 10 minutes\n" +
                                "GalraDex may stop monitoring missed calls.\n\n" +
                                "• Restrict background apps\n" +
                                "Missed-call detection and SMS replies may stop working.\n\n" +
                                "For the best experience, choose:\n" +
                                "✓ No restrictions"
                )
                .setCancelable(false)
                .setPositiveButton("Continue", (dialog, which) -> {
                    requestBatteryOptimizationExemption();
                })
                .setNegativeButton("Skip", null)
                .show();
    }

    private void requestBatteryOptimizationExemption() {

        try {

            PowerManager powerManager =
                    (PowerManager) getSystemService(POWER_SERVICE);

            // If the app is already exempt, no settings screen opens, so Continue has no visible
            // effect.
            if (powerManager != null &&
                    !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

                Intent intent = new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                // The package: URI tells the system dialog which app the exemption is for.
                intent.setData(Uri.parse("package:" + getPackageName()));

                startActivity(intent);
            }

        } catch (Exception e) {
            // Starting the settings intent can throw, e.g. ActivityNotFoundException when nothing
            // handles it, and the failure is only logged.
            Log.w(TAG, "Battery optimization request failed: " + e.getMessage());
        }
    }

    private void registerReceivers() {

        IntentFilter permReq = new IntentFilter("com.galradex.REQUEST_PERMISSIONS");
        IntentFilter statusChg = new IntentFilter("com.galradex.STATUS_CHANGED");
        IntentFilter smsFail = new IntentFilter("com.galradex.SMS_SEND_FAILED");

        // On Android 13+ RECEIVER_NOT_EXPORTED keeps all three actions app-private; older versions
        // use the permission form below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(permRequestReceiver, permReq, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(statusChangedReceiver, statusChg, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(smsFailedReceiver, smsFail, Context.RECEIVER_NOT_EXPORTED);

        } else {

            // Only this app holds the signature permission, so other apps cannot reach these.
            String notExported = getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // A null scheduler delivers onReceive on the main thread.
            registerReceiver(permRequestReceiver, permReq, notExported, null);
            registerReceiver(statusChangedReceiver, statusChg, notExported, null);
            registerReceiver(smsFailedReceiver, smsFail, notExported, null);
        }
    }

    /**
     * Public entry point so other classes holding this activity can start the same permission
     * flow.
     */
    public void requestAllPermissionsFromWeb() {
        requestAllPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh status in the web app on every return to the foreground
        webView.evaluateJavascript(
                "if(window.onNativeStatusChanged) window.onNativeStatusChanged();",
                null);

        // Pushes permission state and locale again, since the user may have changed them in
        // Settings while the app was away.
        injectDeviceInfo();

        // Check battery optimization state and notify the web app
        PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Read fresh on every resume, so returning from the exemption screen reports the user's
        // choice to the page. True means the app is exempt.
        boolean batteryOptimizationDisabled =
                powerManager != null &&
                        powerManager.isIgnoringBatteryOptimizations(getPackageName());

        Log.d(TAG, "Battery Optimization Disabled = " + batteryOptimizationDisabled);

        String script =
                "window.onBatteryOptimizationChanged && " +
                        "window.onBatteryOptimizationChanged(" +
                        batteryOptimizationDisabled +
                        ");";

        webView.evaluateJavascript(script, null);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // unregisterReceiver throws for a receiver that is not registered. The catch swallows
        // that, so the WebView is still destroyed.
        try {
            unregisterReceiver(permRequestReceiver);
            unregisterReceiver(statusChangedReceiver);
            unregisterReceiver(smsFailedReceiver);
        } catch (Exception ignored) {}

        if (webView != null) {
            // Releases the WebView's resources after the receivers that call into it are gone.
            webView.destroy();
        }
    }
}
