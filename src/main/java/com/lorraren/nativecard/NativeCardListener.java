/*
 * Receives a native card request's result: the response body, or a failure message.
 */
package com.lorraren.nativecard;

import com.lorraren.pojo.MessageOnlyResponse;

public interface NativeCardListener {
    void onSuccess(MessageOnlyResponse body);
    void onFailure(String msg);
}
