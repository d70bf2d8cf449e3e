/*
 * Tracks the phone's call state across broadcasts and, when a call ends, copies new call-log rows
 * into the app's call history, then triggers a sync and a list refresh. onReceive turns each
 * broadcast into a TelephonyManager state and passes it to handleCallState. handleCallState
 * compares it with the static lastCallState, so RINGING, OFFHOOK and IDLE transitions can be
 * sorted into missed, answered incoming or outgoing calls. On RINGING, lookupCaller checks the
 * block list and may end the call through endCall and post showBlockedNotification. On an IDLE
 * that follows an outgoing call, a delayed background thread reads the call-log rows newer than
 * the latest stored call and hands them to saveCallLog. saveCallLog normalises each number and
 * maps its call type before inserting it.
 */
package com.lorraren.receiver;

import android.Manifest.permission;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.phone.telephony.service.TelephonyControl;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.ActivityBlockList;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.carddetails.CardDao;
import com.lorraren.recentcalls.CallHistoryStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

public class CallReceiver extends BroadcastReceiver {
    /**
     * True from a RINGING broadcast until an OFFHOOK that did not follow RINGING; at IDLE it
     * separates an answered incoming call from an outgoing one.
     */
    private static boolean incomingCall;
    /**
     * Set when ringing starts or when an outgoing call goes off hook; it is only read in the
     * printed log lines.
     */
    private static Date callStartTime;
    /**
     * Last state handled, starting at 0, which equals CALL_STATE_IDLE, so an IDLE broadcast that
     * arrives before any other state is dropped by the debounce check. It is written only at the
     * end of handleCallState.
     */
    private static int lastCallState;
    /**
     * Filled from the outgoing-call extra or from the ringing number; it is only read in the IDLE
     * log lines.
     */
    private static String phoneNumber;

    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because the delayed runnables and lookupCaller read it after onReceive
        // returns; each broadcast overwrites it.
        this.context = context;
        // The outgoing-call broadcast only records the dialled number; it carries no call state,
        // so handleCallState is not run for it.
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // This code will execute when the phone has an outgoing call
            if (intent.getExtras() != null)
                phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else if (intent.getExtras() != null) {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // This local variable shadows the static phoneNumber; the static is set from it only
            // in the RINGING branch.
            String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A missing or unrecognised state string stays 0, the value of CALL_STATE_IDLE, so it
            // is handled as the end of a call.
            int state = 0;

            if (stateStr != null && !stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
            }

            // handleCallState declares InterruptedException; it is caught and printed here so the
            // receiver itself does not throw.
            try {
                handleCallState(this.context, state, phoneNumber);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sorts the transition from lastCallState to state and acts on it. Example: RINGING then IDLE
     * is a missed call; RINGING, OFFHOOK, IDLE is an answered incoming call; IDLE, OFFHOOK, IDLE
     * is an outgoing call, which is the only path that writes call-log rows into the history.
     */
    private void handleCallState(Context context, int state, String number) throws InterruptedException {

        // Read up front for the OTP flag; the background thread below also reads country code and
        // call preferences from it.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

        // Repeated broadcasts of the same state are ignored, so each transition is acted on once;
        // returning here skips the lastCallState update, which would be unchanged anyway.
        if (lastCallState == state) {
            //No change, debounce extras
            return;
        }

        switch (state) {
            // Stores the caller in the statics and starts the block-list check, which runs on a
            // later pass of the looper through a Handler.
            case TelephonyManager.CALL_STATE_RINGING:
                incomingCall = true;
                callStartTime = new Date();
                phoneNumber = number;
                System.out.println("Incoming Call Ringing");
                // look up the caller and hang up if blocked
                lookupCaller(number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK right after RINGING is an answered incoming call and keeps the flags set
                // at ringing; from any other previous state it marks an outgoing call.
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                    // Outgoing call
                    incomingCall = false;
                    callStartTime = new Date();
                    System.out.println("Outgoing Call Started");
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle- this is the end of a call.  What type depends on previous state(s)
                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    String caller = "Ringing but no pickup" + phoneNumber + " Call time " + callStartTime + " Date " + new Date();
                    System.out.println(caller);

                    // Every IDLE path calls this helper; for outgoing calls it runs at the end of
                    // the background thread and also inside saveCallLog.
                    AppUtils.clearCallPrefs(context);
                    // refresh the recent calls list
                    Handler handler = new Handler();
                    // The refresh broadcast is posted 500 ms later on the looper of the thread
                    // that ran onReceive; the null check guards the cast of the application
                    // context.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (CallReceiver.this.context.getApplicationContext() != null) {
                                ((MyApplication) CallReceiver.this.context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(CallReceiver.this.context.getString(R.string.broadcastRecentRefresh)));
                            }
                        }
                    }, 500);
                } else if (incomingCall) {
                    //A normal incoming call- we got and answer a call
                    String caller = "Incoming " + phoneNumber + " Call time " + callStartTime;
                    System.out.println(caller);
                    AppUtils.clearCallPrefs(context);

                    // refresh the recent calls list
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (CallReceiver.this.context.getApplicationContext() != null) {
                                ((MyApplication) CallReceiver.this.context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(CallReceiver.this.context.getString(R.string.broadcastRecentRefresh)));
                            }
                        }
                    }, 500);
                } else {

                    // When an OTP check is in progress, ending an outgoing call sends
                    // broadcastMissCallDone with isFromFcm false before any call-log work starts.
                    boolean isVerifyingOtp = prefs.getBoolean(context.getString(R.string.pref_is_verifyingotp), false);
                    if (isVerifyingOtp) {
                        ((MyApplication) this.context.getApplicationContext()).getBroadcastManager().
                                sendBroadcast(new Intent(this.context.getString(R.string.broadcastMissCallDone)).putExtra("isFromFcm", false));
                    }
                    Handler handler = new Handler();
                    // After 500 ms a new thread does the provider and database work, so none of it
                    // runs on the thread that posted the runnable.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // store the calls made since the latest one in the history
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Stays null when the history is empty, or when its latest
                                    // callDate is blank or fails to parse; null selects the
                                    // readLastCall path below.
                                    Date latestCallTime = null;
                                    Cursor cursor = CallHistoryStore.getInstance().getLatestCall();
                                    if (cursor != null && cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        String timeStr = cursor.getString(cursor.getColumnIndex("callDate"));

                                        if (!TextUtils.isEmpty(timeStr)) {
                                            // Same pattern that saveCallLog uses to format dates;
                                            // the text is parsed in the default locale and time
                                            // zone.
                                            SimpleDateFormat e = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                            try {
                                                latestCallTime = e.parse(timeStr);
                                            } catch (ParseException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }

                                    Cursor curLog = null;
                                    // Without call-log permission the thread stops here, before
                                    // clearCallPrefs runs.
                                    if (ActivityCompat.checkSelfPermission(CallReceiver.this.context.getApplicationContext(), permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }

                                    String[] columns;
                                    // Phone account columns exist only from Lollipop on;
                                    // saveCallLog applies the same version check before reading
                                    // their indices.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        columns = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                                                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};
                                    } else {
                                        columns = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                                                CallLog.Calls.DATE, CallLog.Calls.DURATION};
                                    }
                                    // Put in front of 10-character numbers in saveCallLog; empty
                                    // when the preference is unset.
                                    String countryCode = prefs.getString(context.getString(R.string.pref_device_country_code), "");

                                    try {
                                        if (latestCallTime == null) {
                                            // no call in the history yet: store only the latest call, if it was placed from the app
                                            boolean isYes = prefs.getBoolean(context.getResources().getString(R.string.pref_is_from_lorraren), false);
                                            // readLastCall also starts syncCallHistory; the return
                                            // that follows skips the clearCallPrefs call at the
                                            // end of this thread.
                                            if (isYes) {
                                                readLastCall(context, columns, prefs, countryCode);
                                            }
                                            return;
                                        }

                                        // Selects only calls newer than the latest stored one,
                                        // compared in milliseconds, oldest first. Example: a
                                        // stored callDate of 10:00:00 selects every log row dated
                                        // after 10:00:00.000.
                                        curLog = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                                                columns,
                                                "date>?",
                                                new String[]{String.valueOf(latestCallTime.getTime())},
                                                "date ASC");


                                    } catch (Exception e) {
                                        // Any query failure ends the thread without saving rows or
                                        // clearing prefs.
                                        e.printStackTrace();
                                        return;
                                    }

                                    // The indices stay 0 when the cursor is null, but then no rows
                                    // are read.
                                    int nameIdx = 0, numberIdx = 0, typeIdx = 0, dateIdx = 0, durationIdx = 0, phoneAccountIdIndex = 0, phoneAccountComponentNameIndex = 0;
                                    if (curLog != null) {
                                        nameIdx = curLog.getColumnIndex(CallLog.Calls.CACHED_NAME);
                                        numberIdx = curLog.getColumnIndex(CallLog.Calls.NUMBER);
                                        typeIdx = curLog.getColumnIndex(CallLog.Calls.TYPE);
                                        dateIdx = curLog.getColumnIndex(CallLog.Calls.DATE);
                                        durationIdx = curLog.getColumnIndex(CallLog.Calls.DURATION);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            phoneAccountIdIndex = curLog.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
                                            phoneAccountComponentNameIndex = curLog.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME);
                                        }
                                    }
                                    // Row one is passed over and rows two onward are saved in date
                                    // order. Example: with three newer rows the loop runs for i =
                                    // 1 and 2 and saves the second and third; with exactly one
                                    // newer row nothing is saved and no sync is started.
                                    if (curLog != null && curLog.getCount() > 1) {
                                        curLog.moveToFirst();
                                        curLog.moveToNext(); // skip the first row
                                        for (int i = 1; i < curLog.getCount(); i++) {
                                            saveCallLog(context, prefs, curLog, countryCode, nameIdx, numberIdx, dateIdx, typeIdx, durationIdx, phoneAccountIdIndex, phoneAccountComponentNameIndex);
                                            curLog.moveToNext();
                                        }

                                        // The handler is bound to the main looper, so
                                        // handleMessage runs on the main thread; obtainMessage
                                        // plus sendToTarget only moves the work across threads.
                                        Message notifyMsg = new Handler(Looper.getMainLooper()) {
                                            @Override
                                            public void handleMessage(Message inputMessage) {
                                                if (CallReceiver.this.context.getApplicationContext() != null) {
                                                    // If a history sync is already running, only the
                                                    // list refresh is sent; otherwise a sync is started
                                                    // first and then the refresh is sent.
                                                    if (MyApplication.isHistorySyncing) {
                                                        ((MyApplication) CallReceiver.this.context.getApplicationContext()).getBroadcastManager().
                                                                sendBroadcast(new Intent(CallReceiver.this.context.getString(R.string.broadcastRecentRefresh)));
                                                    } else {
                                                        // sync recent call in background
                                                        MyApplication myApplication = (MyApplication) CallReceiver.this.context.getApplicationContext();
                                                        try {
                                                            myApplication.syncCallHistory();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        myApplication.getBroadcastManager().
                                                                sendBroadcast(new Intent(CallReceiver.this.context.getString(R.string.broadcastRecentRefresh)));
                                                    }

                                                }
                                            }
                                        }.obtainMessage();
                                        notifyMsg.sendToTarget();
                                    }

                                    // Closed after the loop and the message are done, including
                                    // when fewer than two rows matched.
                                    if (curLog != null)
                                        curLog.close();


                                    // Reached only when permission was granted and the query path
                                    // ran; the early returns above skip it.
                                    AppUtils.clearCallPrefs(context);
                                }
                            }).start();
                        }
                    }, 500);
                }
                break;
        }
        // Recorded after handling so the next broadcast is compared with this one; the debounce
        // return above never reaches this line.
        lastCallState = state;
    }

    /**
     * Runs through a Handler with zero delay, so the card lookup and block checks run after
     * onReceive returns, on the same looper. A call is ended only when the number maps to a
     * non-empty card id and either that card or the number itself is blocked; a number with no
     * card id is not checked further.
     */
    private void lookupCaller(final String number) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                String cardId = CardDao.getInstance().getCardIdByNumber(number);
                if (cardId != null && !cardId.equals("")) {
                    Logger.logError(CallReceiver.class.getSimpleName(), cardId + "");
                    // need to hang up call here if it is blocked
                    if (BlockListManager.getInstance().isCardBlocked(cardId)) {

                        try {
                            // Every reflection failure from endCall is printed and swallowed, and
                            // the notification below is still posted.
                            endCall(context);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                        showBlockedNotification(number);


                    } else if (BlockListManager.getInstance().isNumberBlocked(number)) {
                        try {
                            endCall(context);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                        showBlockedNotification(number);
                    }

                }

            }
        }, 0);
    }

    /**
     * Posts an auto-cancelling notification with the default notification sound that opens
     * ActivityBlockList when tapped.
     */
    private void showBlockedNotification(String number) {


        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(context.getApplicationContext(), ActivityBlockList.class);


        // Request code 0 with FLAG_ONE_SHOT, so the PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this.context.getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.context.getResources().getString(R.string.app_name))
                .setContentText(number + " " + context.getString(R.string.message_blocked_incoming_number))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(alarmSound);

        // nextInt(8999) gives 0 to 8998, so ids fall between 1000 and 9998; random ids let several
        // blocked-call notifications show together, though two equal ids would replace each other.
        int mNotificationId = new Random().nextInt(8999) + 1000;
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null)
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Ends the current call by reflection: it finds getITelephony on the TelephonyManager's
     * runtime class, makes it accessible, casts its result to TelephonyControl and calls endCall
     * on it. Reflection failures propagate to lookupCaller; a RemoteException from the call itself
     * is printed here.
     */
    private void endCall(Context context) throws ClassCastException, ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {

        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null)
            return;
        Class<?> telephonyClass;


// Get the getITelephony() method

        telephonyClass = Class.forName(telephonyManager.getClass().getName());
        Method methodGetITelephony;

        // getDeclaredMethod searches only the exact runtime class, not its superclasses, and
        // throws NoSuchMethodException when the method is not declared there.
        methodGetITelephony = telephonyClass.getDeclaredMethod("getITelephony");
// Ignore that the method is supposed to be private
        methodGetITelephony.setAccessible(true);
// Invoke getITelephony() to get the telephony service interface
        TelephonyControl telephonyService;
        // A result that is not a TelephonyControl throws ClassCastException, which is declared for
        // the caller.
        telephonyService = (TelephonyControl) methodGetITelephony.invoke(telephonyManager);

// Invoke endCall()
        try {
            telephonyService.endCall();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Used when the history is empty: saves only the newest call-log row, if there is one, then
     * starts syncCallHistory whether or not a row was saved.
     */
    private void readLastCall(Context context, String[] columns, SharedPreferences prefs, String countryCode) {

        if (ActivityCompat.checkSelfPermission(this.context.getApplicationContext(), permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Rows are sorted newest first, and only the first (newest) call-log row is read.
        Cursor curCall = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                columns,
                null,
                null,
                " date desc");

        if (curCall != null && curCall.moveToFirst()) {
            int nameIdx = curCall.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int numberIdx = curCall.getColumnIndex(CallLog.Calls.NUMBER);
            int typeIdx = curCall.getColumnIndex(CallLog.Calls.TYPE);
            int dateIdx = curCall.getColumnIndex(CallLog.Calls.DATE);
            int durationIdx = curCall.getColumnIndex(CallLog.Calls.DURATION);
            // -1 marks the phone account columns as absent before Lollipop; saveCallLog never
            // reads them there.
            int phoneAccountIdIndex = -1, phoneAccountComponentNameIndex = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phoneAccountIdIndex = curCall.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
                phoneAccountComponentNameIndex = curCall.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME);
            }
            saveCallLog(context, prefs, curCall, countryCode, nameIdx, numberIdx, dateIdx, typeIdx, durationIdx, phoneAccountIdIndex, phoneAccountComponentNameIndex);
        }

        // Runs on the background thread that called this method, unlike the sync started from the
        // main-thread handler.
        MyApplication myApplication = (MyApplication) CallReceiver.this.context.getApplicationContext();
        try {
            myApplication.syncCallHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one call-log row at the cursor's current position, normalises its number and maps the
     * platform call type to the app's type code. It inserts the row into CallHistoryStore only
     * when the app-origin preference is set and the mapped type is 2 or 4. The cursor is not
     * moved; callers position it.
     */
    private void saveCallLog(Context context, SharedPreferences prefs, Cursor curCall, String countryCode, int nameIdx, int numberIdx, int dateIdx, int typeIdx, int durationIdx, int phoneAccountIdIndex, int phoneAccountComponentNameIndex) {
        String name = curCall.getString(nameIdx);
        String number = curCall.getString(numberIdx);
        String recentCallTime = curCall.getString(dateIdx);
        String callType = curCall.getString(typeIdx);
        String callDuration = curCall.getString(durationIdx);
        // Kept before normalisation and stored next to the normalised number.
        String originalNumber = curCall.getString(numberIdx);
        String phoneAccountId = "";
        String phoneAccountComponentName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneAccountId = curCall.getString(phoneAccountIdIndex);
            phoneAccountComponentName = curCall.getString(phoneAccountComponentNameIndex);
        }

        // The log date is in epoch milliseconds; fromNumber holds it formatted as yyyy-MM-dd
        // HH:mm:ss in the default time zone, whatever its name suggests.
        Date callDate = new Date(Long.parseLong(recentCallTime));
        SimpleDateFormat sdfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // A 10-character number without + gets countryCode in front, so 5551234567 becomes
        // countryCode followed by those digits; with no stored code it is unchanged.
        String fromNumber = sdfrmt.format(callDate);

        // normalize the number to international form
        if (number.length() == 10 && !number.startsWith("+"))
            number = countryCode + number;


        // Replaces the international prefix "00" with '+' and strips non-digits. For example,
        // "0012345678901" becomes "+12345678901".
        if (number.startsWith("00")) {
            // A number starting with 00 and shorter than 11 characters is left as it is, and it
            // also fails the length test of the next step.
            if (number.length() >= 11)
                number = "+" + number.substring(2, number.length()).replaceAll("\\D+", "").trim();
        }

        // A single leading 0 is dropped and replaced by countryCode, unless the rest starts with
        // +. Example: 01234567890 becomes countryCode plus 1234567890. Numbers that started with
        // 00 and were 11 or more characters long now start with +, so they skip this step.
        if (number.startsWith("0") && number.length() >= 11) {
            String phone = number.substring(1, number.length());
            number = (phone.startsWith("+") ? "+" : countryCode) + phone.replaceAll("\\D+", "").trim();
        }
        // Only + numbers of 13 or more characters are stripped of separators. Example: +1
        // 234-567-890 has 14 characters and becomes +1234567890, while +12345678 is left
        // untouched.
        if (number.startsWith("+")) {
            if (number.length() >= 13)
                number = "+" + number.replaceAll("\\D+", "").trim();
        }

        //Retrieving the Call type

        switch (Integer.parseInt(callType)) {
            // Incoming rows map to 1, or to 5 when the duration is 0; outgoing rows map to 2, or
            // to 4 with zero duration; missed rows map to 3; raw type 5 stays 5; any other type
            // becomes 2. Example: OUTGOING with duration 0 becomes 4.
            case CallLog.Calls.INCOMING_TYPE:
                callType = Integer.parseInt(callDuration) == 0 ? "5" : "1";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                callType = Integer.parseInt(callDuration) == 0 ? "4" : "2";
                break;
            case CallLog.Calls.MISSED_TYPE:
                callType = "3";
                break;
            case 5:
                callType = "5";
                break;
            default:
                callType = "2";
        }

        // Rows are stored only when this flag is set, and then only types 2 and 4, which covers
        // outgoing calls and any unrecognised type.
        boolean isYes = prefs.getBoolean(context.getResources().getString(R.string.pref_is_from_lorraren), false);
        if (isYes) {
            Log.e(CallReceiver.class.getSimpleName(), "showCallerInRing: isYes : " + isYes);
            if (callType.equals("2") || callType.equals("4")) {
                String cardId = prefs.getString(context.getResources().getString(R.string.pref_call_cardid), "");
                String parentCardId = prefs.getString(context.getResources().getString(R.string.pref_call_parentcardid), "");
                String officeId = prefs.getString(context.getResources().getString(R.string.pref_call_officeid), "");
                String companyId = prefs.getString(context.getResources().getString(R.string.pref_call_companydid), "");
                // Links the row to a card when both card ids are stored, otherwise to an office
                // and company, otherwise to neither.
                if (!TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(parentCardId)) {
                    CallHistoryStore.getInstance().insertCall(0, "", name, number, fromNumber, Integer.parseInt(callType), callDuration, cardId, parentCardId, "", "", true, 0, originalNumber, phoneAccountId, phoneAccountComponentName, recentCallTime);
                } else if (!TextUtils.isEmpty(officeId) && !TextUtils.isEmpty(companyId)) {
                    CallHistoryStore.getInstance().insertCall(0, "", name, number, fromNumber, Integer.parseInt(callType), callDuration, "", "", officeId, companyId, true, 0, originalNumber, phoneAccountId, phoneAccountComponentName, recentCallTime);
                } else {
                    CallHistoryStore.getInstance().insertCall(0, "", name, number, fromNumber, Integer.parseInt(callType), callDuration, "", "", "", "", true, 0, originalNumber, phoneAccountId, phoneAccountComponentName, recentCallTime);
                }
            }
        }

        // Called after every row, stored or not, so each later row in the same loop reads the
        // preferences as this call leaves them.
        AppUtils.clearCallPrefs(context);
    }

}
