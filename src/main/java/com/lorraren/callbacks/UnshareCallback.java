package com.lorraren.callbacks;

/**
 * Result of taking back a shared card: success, the server's message and an error text.
 */
public interface UnshareCallback {
    void onResult(Boolean success, String message, String error);
}
