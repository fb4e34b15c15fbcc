/*
 * Turns four kinds of system broadcast into a plain action string and forwards it to
 * AutoDetectService, which decides whether the status changes. These are Bluetooth ACL connect and
 * disconnect, airplane-mode changes and low battery. Any other action returns before a start, so
 * only these four reach the service. The service is started as a foreground service, since
 * Android 8 and later refuse a plain start while the app is in the background.
 */
package com.galradex.app.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.galradex.app.services.AutoDetectService;

/**
 * Receives system broadcasts for auto-detect:
 *  - AIRPLANE_MODE         → flight status
 *  - BluetoothDevice.ACTION_ACL_CONNECTED / DISCONNECTED → driving status
 *  - ACTION_BATTERY_LOW    → low battery status
 */
public class SystemStateReceiver extends BroadcastReceiver {

    private static final String TAG = "SystemStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        // The intent is built before the switch, but it is only started once a case has set its
        // action extra.
        Intent svcIntent = new Intent(context, AutoDetectService.class);

        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = "";

                // The device name is only read below Android 11
                if (device != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    deviceName = device.getName();
                }

                svcIntent.putExtra("action", "bluetooth_connected");
                // On Android 11 and above the name stays an empty string, so the Car fallback
                // applies only when getName itself returned null on older versions.
                svcIntent.putExtra("device_name", deviceName != null ? deviceName : "Car");
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                svcIntent.putExtra("action", "bluetooth_disconnected");
                break;

            // Only the fact of a change is passed on; AutoDetectService reads the current airplane
            // setting itself to tell on from off.
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                svcIntent.putExtra("action", "airplane_mode");
                break;

            case Intent.ACTION_BATTERY_LOW:
                svcIntent.putExtra("action", "battery_low");
                break;

            default:
                return;
        }

        context.startForegroundService(svcIntent);
        Log.d(TAG, "SystemState -> AutoDetectService: " + action);
    }
}
