// Stands in for com.twitter.sdk.android.core.DefaultLogger (Twitter Kit, served by no registry): the
// kit's logger at a log level; the stand-in kit logs nothing.
package com.twitter.sdk.android.core;

public class DefaultLogger {

    public DefaultLogger(int logLevel) {
    }
}
