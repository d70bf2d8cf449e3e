package com.lorraren.callbacks;

/**
 * Result of revoking a sent share request: success, the server's message and an error text.
 */
public interface RevokeRequestCallback {
    void onResult(Boolean success, String message, String error);
}
