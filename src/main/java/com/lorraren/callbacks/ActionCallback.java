package com.lorraren.callbacks;

/**
 * Result of saving a card to the user's contacts: success, the action that was asked for with the
 * save (such as "favourite" or "sendrequest"), and the server's message.
 */
public interface ActionCallback {
    void onResult(Boolean success, String action, String message);
}
