package com.lorraren.listeners;

/**
 * Result of deleting a contact's cards, with the server's message or an error text.
 */
public interface DeleteCardListener {
    void onSuccess(String message);

    void onFailure(String message);
}
