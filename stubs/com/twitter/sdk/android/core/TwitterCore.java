// Stands in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit, served by no registry). With
// no Twitter sign-in on this machine there is never an active session, so clearing it has nothing
// to clear.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();
    private final SessionManager sessionManager = new SessionManager();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public static class SessionManager {

        public void clearActiveSession() {
        }
    }
}
