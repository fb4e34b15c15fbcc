/*
 * Interprets result codes for SMS send and delivery broadcasts. The code comes from getResultCode,
 * not from an intent extra. For the SMS_SENT action, OK is only logged, and every other code is
 * logged and rebroadcast, to this app alone, as SMS_SEND_FAILED with the recipient and a short
 * reason tag. Any other action is treated as a delivery report, which is only logged and never
 * rebroadcast.
 */
package com.galradex.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Handles SMS send/delivery confirmations.
 * Broadcast actions:
 *   com.galradex.SMS_SENT — Activity.RESULT_OK = sent, error codes otherwise
 *   any other action        — treated as a delivery report
 */
public class SmsDeliveryReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsDeliveryReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // to_number comes from the intent that delivered this result. If that extra is absent,
        // toNumber is null and shows up as null in the logs and in the failure broadcast.
        String toNumber = intent.getStringExtra("to_number");
        String action   = intent.getAction();

        if ("com.galradex.SMS_SENT".equals(action)) {
            // Each listed SmsManager error maps to a fixed reason tag; for example,
            // RESULT_ERROR_RADIO_OFF becomes radio_off.
            switch (getResultCode()) {
                case android.app.Activity.RESULT_OK:
                    Log.d(TAG, "SMS handed to radio OK for " + toNumber);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.e(TAG, "SMS send FAILED (generic failure) for " + toNumber);
                    broadcastFailure(context, toNumber, "generic_failure");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.e(TAG, "SMS send FAILED (no service) for " + toNumber);
                    broadcastFailure(context, toNumber, "no_service");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.e(TAG, "SMS send FAILED (null PDU / message could not be encoded) for " + toNumber);
                    broadcastFailure(context, toNumber, "null_pdu");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.e(TAG, "SMS send FAILED (radio off / airplane mode) for " + toNumber);
                    broadcastFailure(context, toNumber, "radio_off");
                    break;
                case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                    Log.e(TAG, "SMS send FAILED (limit exceeded — too many parts/messages) for " + toNumber);
                    broadcastFailure(context, toNumber, "limit_exceeded");
                    break;
                default:
                    Log.e(TAG, "SMS send FAILED (code " + getResultCode() + ") for " + toNumber);
                    // Unlisted codes get a reason built from the code itself; for example, a
                    // result code of 7 yields unknown_7.
                    broadcastFailure(context, toNumber, "unknown_" + getResultCode());
                    break;
            }
        } else {
            // Delivery report
            if (getResultCode() == android.app.Activity.RESULT_OK) {
                Log.d(TAG, "SMS delivered to " + toNumber);
            } else {
                Log.w(TAG, "SMS delivery pending/failed for " + toNumber);
            }
        }
    }

    /** Broadcast a send failure with the number and reason. */
    private void broadcastFailure(Context context, String toNumber, String reason) {
        // Listeners get the failed recipient from the to_number extra and the cause from the
        // reason extra, using the same tags as the switch above. The package keeps the number
        // within this app.
        Intent f = new Intent("com.galradex.SMS_SEND_FAILED");
        f.setPackage(context.getPackageName());
        f.putExtra("to_number", toNumber);
        f.putExtra("reason", reason);
        context.sendBroadcast(f);
    }
}
