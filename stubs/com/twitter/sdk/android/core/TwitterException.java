// Stands in for com.twitter.sdk.android.core.TwitterException (Twitter Kit, served by no registry):
// why a sign-in failed.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
