package com.lorraren.listeners;

/**
 * Result of blocking or unblocking a card on the server, with the server's message or an error
 * text.
 */
public interface CardActionListener {
    void onSuccess(String message);

    void onFailure(String message);
}
