package com.lorraren.callbacks;

/**
 * Tells whether a background load (such as the static values) finished.
 */
public interface ActionCallback3 {
    void onSuccess();

    void onFailure();
}
