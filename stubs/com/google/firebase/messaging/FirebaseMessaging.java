// Stands in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, served by
// no registry). This machine has no push service, so a topic subscription reaches no one and
// nothing is sent.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
