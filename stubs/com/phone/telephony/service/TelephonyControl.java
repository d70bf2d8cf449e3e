// Stands in for the phone's hidden telephony service interface (com.android.internal.telephony
// .ITelephony), which receiver/CallReceiver reaches through TelephonyManager's hidden
// getITelephony() to hang up a blocked caller. No registry serves it; the platform's service object
// does not implement this interface, so the cast in CallReceiver.endCall fails with the
// ClassCastException it already catches, and the call is left ringing.
package com.phone.telephony.service;

import android.os.RemoteException;

public interface TelephonyControl {

    boolean endCall() throws RemoteException;
}
