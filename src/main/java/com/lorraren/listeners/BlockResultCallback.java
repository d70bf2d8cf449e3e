package com.lorraren.listeners;

/**
 * Result of blocking or unblocking a number or contact, with the server's message or an error
 * text.
 */
public interface BlockResultCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
