package com.lorraren.listeners;

/**
 * Result of sending friend requests or invitations to a set of numbers, with the server's message
 * or an error text.
 */
public interface ShareRequestListener {
    void onSuccess(String message);

    void onFailure(String message);
}
