package com.lorraren.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the device owner's profile (names, emails, phones, photo) off the main thread.
 */
public class ProfileLoader extends AsyncTaskLoader<AccountUtils.UserProfile> {

    private AccountUtils.UserProfile profile;

    public ProfileLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (profile != null) {
            deliverResult(profile);
        } else {
            forceLoad();
        }
    }

    @Override
    public AccountUtils.UserProfile loadInBackground() {
        return AccountUtils.getProfile(getContext());
    }

    @Override
    public void deliverResult(AccountUtils.UserProfile data) {
        profile = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        profile = null;
    }
}
