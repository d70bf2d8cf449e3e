/*
 * Tracks one call across successive start requests from ReceiverCaller and shows caller popups.
 * During a call it starts ServiceCallerPopup with call_state 0 (incoming ringing) or 3 (outgoing).
 * When idle arrives, it starts ActivityCallerPopup one second later with 1 (missed while ringing),
 * 2 (answered) or 4 (outgoing). callState and currentNumber carry the call between start requests.
 * Numbers are normalized to a +91 form first, and any other form becomes empty.
 */
package com.lorraren.callerid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorraren.R;
import com.lorraren.callerid.ActivityCallerPopup;

/**
 * Incoming call / outgoing call and popup service
 */
public class ServiceCaller extends Service {

    /**
     * Holds IDLE, RINGING, OFFHOOK or 4 for an outgoing call. An empty currentNumber means no call
     * is being tracked.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private String currentNumber = "";
    private static boolean isOutgoing = false;
    private static boolean callerIdEnabled;
    private Intent popupIntent;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the system passes when it restarts a sticky service, is skipped.
        if (intent != null) {
            // callerIdEnabled is refreshed only when a profile exists and the user is logged in.
            // Otherwise it keeps its earlier static value, which starts as false.
            if (prefs.getBoolean(getString(R.string.pref_profile_created), false)) {
                if (prefs.getBoolean(getString(R.string.pref_isloggedIn), false))
                    callerIdEnabled = prefs.getBoolean(getString(R.string.pref_set_caller_id), true);
            }
            int state = intent.getIntExtra("CALL_STATE", TelephonyManager.CALL_STATE_IDLE);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // A tracked number with a non-idle state picks the end-of-call popup.
                    // Resetting callState to IDLE means a repeated idle request shows nothing
                    // more.
                    if (!TextUtils.isEmpty(currentNumber) && callState != TelephonyManager.CALL_STATE_IDLE) {
                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            showAnsweredPopup(currentNumber);
                        } else if (callState == TelephonyManager.CALL_STATE_RINGING) {
                            showRingingPopup(currentNumber);
                        } else {
                            // Reached with callState 4, and the popup appears only when the last
                            // tracked call was outgoing.
                            if (isOutgoing)
                                showOutgoingPopup(currentNumber);
                        }
                        callState = TelephonyManager.CALL_STATE_IDLE;
                    } else if (TextUtils.isEmpty(currentNumber)) {
                        // No usable number was tracked: close any popup started for this call
                        if (popupIntent != null) {
                            stopService(popupIntent);
                            popupIntent = null;
                        }
                        stopSelf();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // The first ringing request claims the call. Later ones only refresh the popup
                    // and leave callState alone.
                    if (TextUtils.isEmpty(currentNumber)) {
                        currentNumber = normalizeNumber(intent.getStringExtra("NUMBER"));
                        showPopup(currentNumber);
                        isOutgoing = false;
                        callState = TelephonyManager.CALL_STATE_RINGING;
                    } else {
                        showPopup(normalizeNumber(intent.getStringExtra("NUMBER")));
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Only a ringing call moves to off-hook, so an outgoing call keeps state 4 and
                    // ends with the outgoing popup.
                    if (!TextUtils.isEmpty(currentNumber) && callState == TelephonyManager.CALL_STATE_RINGING) {
                        callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    }
                    break;
                case 4:
                    // outgoing call
                    if (TextUtils.isEmpty(currentNumber)) {
                        currentNumber = normalizeNumber(intent.getStringExtra("NUMBER"));
                        showEndedPopup(currentNumber);
                        isOutgoing = true;
                        callState = 4;
                    } else {
                        showEndedPopup(normalizeNumber(intent.getStringExtra("NUMBER")));
                    }
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            stopSelf();
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void showPopup(String callerNumber) {
        showPopupWithState(callerNumber, 0);
    }

    /**
     * The previous popup service is always stopped first, so at most one started here runs at a
     * time. When caller ID is disabled, none replaces it.
     */
    private void showPopupWithState(String callerNumber, int callState) {
        // Stop the previous popup service if it is still running
        if (popupIntent != null) {
            stopService(popupIntent);
            popupIntent = null;
        }
        if (callerIdEnabled) {
            popupIntent = new Intent(this, ServiceCallerPopup.class)
                    .putExtra("callerNumber", callerNumber)
                    .putExtra("call_state", callState);
            startService(popupIntent);

        }
    }

    private void showEndedPopup(String callerNumber) {
        showPopupWithState(callerNumber, 3);
    }

    private void showRingingPopup(String callerNumber) {
        launchPopupActivity(callerNumber, 1);
    }

    private void showAnsweredPopup(String callerNumber) {
        launchPopupActivity(callerNumber, 2);
    }

    /**
     * The service asks to stop itself before the popup is scheduled. The Handler posts on the
     * thread running onStartCommand. NEW_TASK is needed to start an activity from a service, and
     * NO_HISTORY keeps the popup off the back stack.
     */
    private void launchPopupActivity(final String number, final int callState) {
        stopSelf();
        if (callerIdEnabled) {
            // Stop the previous popup service if it is still running
            if (popupIntent != null) {
                stopService(popupIntent);
                popupIntent = null;
            }

            // Start the popup activity after a one-second delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent act = new Intent(ServiceCaller.this, ActivityCallerPopup.class)
                            .putExtra("callerNumber", number)
                            .putExtra("call_state", callState)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(act);
                }
            }, 1000);
        }
    }

    private void showOutgoingPopup(String callerNumber) {
        launchPopupActivity(callerNumber, 4);
    }

    /**
     * Examples: "09876543210" becomes "+919876543210", "009876543210" and "9876543210" give the
     * same result, and "+15551234567" gives "". An empty result leaves currentNumber untracked, so
     * a later ringing request can claim the call.
     */
    private String normalizeNumber(String number) {
        if (number == null) return "";
        String strippedNumber = number;
        // Normalize to the +91 format; unsupported formats give an empty string
        if (strippedNumber.matches("^(\\+91)\\d{10}$")) {
            // Already in +91 format
        } else if (strippedNumber.matches("^(00)\\d{10}$")) {
            // Two leading zeros
            strippedNumber = "+91" + strippedNumber.substring(2);
        } else if (strippedNumber.matches("^(0)\\d{10}$")) {
            // Local format with leading zero
            strippedNumber = "+91" + strippedNumber.substring(1);
        } else if (strippedNumber.matches("^\\d{10}$")) {
            // Ten digits without prefix
            strippedNumber = "+91" + strippedNumber;
        } else {
            return "";
        }
        return strippedNumber;
    }
}
