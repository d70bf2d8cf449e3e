// Stands in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id, served by no
// registry). This machine has no push service to register with, so there is no token: getToken()
// gives null, as the real one does before registration.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
