// Stands in for com.twitter.sdk.android.core.TwitterConfig (Twitter Kit, served by no registry): the
// kit's settings, which the stand-in kit has no use for.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) {
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig();
        }
    }
}
