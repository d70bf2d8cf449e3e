package com.lorraren.callbacks;

/**
 * Result of sending a share request for a card: success and the server's message.
 */
public interface SendRequestCallback {
    void onResult(Boolean success, String message);
}
