// Stands in for the phone's hidden telephony service interface (com.android.internal.telephony
// .ITelephony), which receiver/CallReceiver reaches through TelephonyManager's hidden
// getITelephony() to hang up a blocked caller. No registry serves it. The platform's own service
// object is not of this interface, so the cast in CallReceiver.endCall ends in the
// ClassCastException that its callers catch.
package com.phone.telephony.service;

import android.os.RemoteException;

public interface TelephonyControl {

    boolean endCall() throws RemoteException;
}
