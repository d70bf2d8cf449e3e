/*
 * Callback that hands a single int result back to its caller.
 */
package com.lorraren.whohasmycard;

public interface ResultCallback {

    void onResult(int result);
}
