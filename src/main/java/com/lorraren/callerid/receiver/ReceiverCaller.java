/*
 * Receives outgoing-call and phone-state broadcasts and turns them into start requests for
 * ServiceCaller, carrying an integer CALL_STATE and, where known, a NUMBER. Both actions are
 * handled only when PROCESS_OUTGOING_CALLS and READ_PHONE_STATE are both granted. Static fields
 * hold state across broadcasts. pendingNumbers is a stack of numbers for calls in progress, and
 * calls is the list of recent events. Phone-state broadcasts with no number get one from the
 * stack. Repeats of an event within 15 seconds are dropped by comparing against calls with
 * CallEvent.equals.
 */
package com.lorraren.callerid.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorraren.callerid.service.ServiceCaller;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Tracks phone call broadcasts and forwards call states to ServiceCaller.
 */
public class ReceiverCaller extends BroadcastReceiver {

    // The receiver may be recreated at any time, so call data is kept in static fields between instantiations
    private static final List<CallEvent> calls = new LinkedList<>();

    /**
     * Newest call number on top. It is pushed on an outgoing call or on ringing with a number,
     * peeked on off-hook without a number, and popped on idle.
     */
    private static final Stack<String> pendingNumbers = new Stack<>();

    /**
     * Uses TextUtils.equals, so a null number removes every stored event whose number is also
     * null.
     */
    private static void removeCallsByNumber(String number) {
        Iterator<CallEvent> iter = calls.iterator();
        while (iter.hasNext()) {
            CallEvent e = iter.next();
            if (TextUtils.equals(number, e.number)) {
                iter.remove();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "android.intent.action.NEW_OUTGOING_CALL":
                // If either permission is missing, the broadcast is dropped without any effect.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    handleOutgoingCall(context, intent);
                }
                break;
            case "android.intent.action.PHONE_STATE":
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    handlePhoneState(context, intent);
                }
                break;
        }
    }

    private void handleOutgoingCall(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        if (TextUtils.isEmpty(number) || number.indexOf('#') >= 0) {
            // Ignore empty numbers and numbers containing '#'
            return;
        }

        // The number is pushed first so a later PHONE_STATE broadcast without a number can recover
        // it. Old events for it are cleared so this call's states are not matched as repeats.
        pendingNumbers.add(number);
        removeCallsByNumber(number);

        if (!TextUtils.isEmpty(number)) {
            Intent service = new Intent(context, ServiceCaller.class);
            service.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // 4 lies outside TelephonyManager's CALL_STATE values (0 idle, 1 ringing, 2 off-hook),
            // so ServiceCaller can tell an outgoing call apart.
            service.putExtra("CALL_STATE", 4); // outgoing call
            service.putExtra("NUMBER", number);
            context.startService(service);
        }
    }

    private void handlePhoneState(Context context, Intent intent) {
        CallEvent e = new CallEvent(intent);

        if (TextUtils.isEmpty(e.number)) {
            // No number in the broadcast: recover it from the pending numbers
            if (!pendingNumbers.isEmpty()) {
                // A ringing broadcast without a number matches neither branch, so its number stays
                // empty.
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(e.state)) {
                    // The top of the stack is the current call
                    e.number = pendingNumbers.peek();
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(e.state)) {
                    // Call ended, so remove one pending number from the stack.
                    e.number = pendingNumbers.pop();
                }
            }
        } else {
            if (e.number.indexOf('#') >= 0) {
                // disregard calls with corrupt number
                return;
            }

            // Idle pops the top entry whatever its number, so the stack shrinks by one per ended
            // call.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(e.state)) {
                pendingNumbers.push(e.number);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(e.state) && !pendingNumbers.isEmpty()) {
                pendingNumbers.pop();
            }
        }

        // indexOf relies on CallEvent.equals. An OFFHOOK event for a number at 0 ms followed by
        // one at 8000 ms is a match and is dropped. One at 16000 ms is treated as new.
        int i = calls.indexOf(e);
        if (i > -1) {
            // This is a rebroadcast of an event seen within the last 15 seconds
            CallEvent prev = calls.get(i);
            // The only repeat let through is a ringing event whose stored match is already marked
            // ringing; every other repeat stops here.
            if (!TelephonyManager.EXTRA_STATE_RINGING.equals(e.state) || !prev.ringing) {
                return;
            }
        }

        // Once ringing is seen this is an incoming call, so remove all prior calls with this number.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(e.state)) {
            removeCallsByNumber(e.number);
        }

        calls.add(e);

        Intent service = new Intent(context, ServiceCaller.class);
        service.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // e was already added to calls, so this flag also marks the stored entry that later
            // repeats are compared against. The number sent is read from the intent again, not
            // taken from e.number.
            e.ringing = true;
            service.putExtra("CALL_STATE", TelephonyManager.CALL_STATE_RINGING);
            service.putExtra("NUMBER", phoneNumber);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            service.putExtra("CALL_STATE", TelephonyManager.CALL_STATE_OFFHOOK);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            service.putExtra("CALL_STATE", TelephonyManager.CALL_STATE_IDLE);
        }

        // A state other than the three above sends no CALL_STATE extra, and ServiceCaller then
        // reads its default of idle.
        context.startService(service);
    }


    /**
     * One phone-state broadcast: its state, number and arrival time. Two events are equal when the
     * number matches exactly, the state matches ignoring case, and the times are under 15000 ms
     * apart.
     */
    private static class CallEvent {
        final String state;
        final long timestamp;
        String number;
        boolean ringing; // for incoming calls only

        CallEvent(Intent intent) {
            state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            timestamp = System.currentTimeMillis();
            number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            ringing = false;
        }

        @Override
        public boolean equals(Object o) {
            if (null == o) {
                return false;
            }

            if (!(o instanceof CallEvent)) {
                return false;
            }

            CallEvent e = (CallEvent) o;
            return (null == this.number ? null == e.number : this.number.equals(e.number))
                    && (null == this.state ? null == e.state : this.state.equalsIgnoreCase(e.state))
                    && Math.abs(this.timestamp - e.timestamp) < 15000;
        }
    }
}
