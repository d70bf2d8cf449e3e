// Stands in for com.twitter.sdk.android.core.Twitter (Twitter Kit, served by no registry). This
// machine has no Twitter sign-in: setting the kit up keeps nothing, and sign-in reports failure
// (identity.TwitterLoginButton).
package com.twitter.sdk.android.core;

public class Twitter {

    public static void initialize(TwitterConfig config) {
    }
}
