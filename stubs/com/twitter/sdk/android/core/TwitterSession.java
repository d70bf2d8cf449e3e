// Stands in for com.twitter.sdk.android.core.TwitterSession (Twitter Kit, served by no registry): a
// signed-in user, with the session's token and the user's screen name.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, String userName) {
        this.authToken = authToken;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }
}
