/*
 * Detects an unanswered incoming call from phone-state broadcasts and starts MissedCallService.
 * Two static flags carry the call's history between separate onReceive calls for RINGING, OFFHOOK
 * and IDLE. Because they are static, every receiver instance shares them while the process lives.
 * Each IDLE resets them for the next call.
 */
package com.galradex.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galradex.app.services.MissedCallService;
import com.galradex.app.utils.AppPrefs;

/**
 * Receives PHONE_STATE broadcasts to detect call state transitions.
 * IDLE + RINGING prior = a missed / rejected call.
 * Actual SMS sending is delegated to MissedCallService.
 */
public class MissedCallReceiver extends BroadcastReceiver {

    private static final String TAG = "MissedCallReceiver";
    private static boolean wasRinging = false;
    private static boolean wasOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) return;

        // RINGING then IDLE triggers a check, but RINGING, OFFHOOK, IDLE does not. An outgoing
        // call goes OFFHOOK then IDLE with wasRinging false, so it never triggers. RINGING clears
        // wasOffHook so that an earlier answered call cannot hide the next missed one.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            wasRinging = true;
            wasOffHook = false;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            wasOffHook = true;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Miss = rang but never answered
            if (wasRinging && !wasOffHook) {
                triggerCheck(context);
            }
            wasRinging = false;
            wasOffHook = false;
        }
    }

    private void triggerCheck(Context context) {
        // Hand the check off to MissedCallService
        if (!AppPrefs.getBool(context, "status_active", false)) return;
        // status_active defaults to false but sms_enabled to true, so only an explicitly active
        // status lets the start through. MissedCallService rereads both flags before sending
        // anyway.
        if (!AppPrefs.getBool(context, "sms_enabled", true))     return;

        Intent svcIntent = new Intent(context, MissedCallService.class);
        svcIntent.setAction(MissedCallService.ACTION_START);
        // The started service does not inspect this call; onStartCommand only makes sure its
        // call-log observer is registered. The SMS follows from the call-log change the missed
        // call produces.
        context.startForegroundService(svcIntent);
    }
}
