// Stands in for com.twitter.sdk.android.core.Result (Twitter Kit, served by no registry): what a
// successful sign-in gives, its session in data.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
