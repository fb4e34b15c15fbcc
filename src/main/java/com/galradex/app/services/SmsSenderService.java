/*
 * Sends one status SMS built from the start intent's number and message extras through SmsHelper,
 * logs the result with the number masked, then stops itself at once.
 */
package com.galradex.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galradex.app.utils.SmsHelper;

/**
 * SmsSenderService — fire & forget.
 * Sends one status SMS from the intent extras, then stops itself.
 */
public class SmsSenderService extends Service {

    private static final String TAG = "SmsSenderService";
    public static final String EXTRA_NUMBER  = "number";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to send, so the service stops and asks not to be
        // restarted.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        String number  = intent.getStringExtra(EXTRA_NUMBER);
        String message = intent.getStringExtra(EXTRA_MESSAGE);

        if (number != null && message != null) {
            boolean sent = SmsHelper.sendStatusSms(this, number, message);
            Log.d(TAG, "SMS to " + SmsHelper.maskNumber(number) + " sent=" + sent);
        }

        // Runs whether or not both extras were present; START_NOT_STICKY means a send cut short by
        // process death is not retried.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
