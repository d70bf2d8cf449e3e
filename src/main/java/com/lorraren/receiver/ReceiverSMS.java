/*
 * Picks one-time codes out of incoming SMS: each PDU is decoded, its sender is checked, and the
 * last word of the body is broadcast inside the app as the OTP.
 */
package com.lorraren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.utils.Logger;

/**
 * Reading otp sms
 */

public class ReceiverSMS extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        String msg_from;
        if (bundle != null) {
            //---retrieve the SMS message received---
            try {
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus == null) {
                    return;
                }
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    msg_from = msgs[i].getDisplayOriginatingAddress();
                    // Takes the part after the first hyphen; an address without one throws, the
                    // catch below logs it, and the whole message is dropped.
                    String sender = msg_from.split("-")[1];
                    String msgBody = msgs[i].getDisplayMessageBody();
                    // Compared case-insensitively with sharkd; the first PDU from another sender
                    // ends processing of the remaining ones.
                    if (!sender.toLowerCase().equalsIgnoreCase("sharkd")) {
                        return;
                    }

                    // Each matching PDU is broadcast separately, so a multipart message sends one
                    // value per part.
                    Logger.logError("got", "OTP SMS received");

                    ((MyApplication) context.getApplicationContext()).getBroadcastManager()
                            .sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastOtpSms))
                                    .putExtra(context.getResources().getString(R.string.bundleOtpSms), lastWord(msgBody)));
                }
            } catch (Exception e) {
                Logger.logError(getClass().getSimpleName() + " onReceive", e.toString());
            }
        }
    }

    /**
     * Splits on single spaces and returns the last piece; split drops trailing empty pieces, so
     * "Your code is 123456 " gives 123456 and an empty body gives an empty string.
     */
    private String lastWord(String str) {
        String[] strs = str.split(" ");
        return strs[strs.length - 1];
    }
}
