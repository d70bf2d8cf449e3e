package com.lorraren.sharetomultiple;

/**
 * Row actions of ContactSelectAdapter, reported to ShareToMultipleFragment. A position of -1
 * means the row has no callable number, -2 that WhatsApp is not installed.
 */
public interface InviteListener {

    /** Spam swipe action, with the row's card id. */
    void onTextChanged(String cardId);

    /** WhatsApp swipe action. */
    void onPositionChanged(int position);

    /** Message swipe action. */
    void onCountChanged(int position);

    /** Call button. */
    void onStateChanged(int position);

    /** Tap on the row. */
    void onSelectedChanged(int position);

    /** Delete swipe action, with the row's parent card id. */
    void onLabelChanged(String parentCardId);

    /** Block swipe action. */
    void onOffsetChanged(int position);

    /** Mutual friends count. */
    void onModeChanged(int position);

    /** Tap on the profile picture. */
    void onIndexChanged(int position);

    /** Invite (or email) swipe action. */
    void onLevelChanged(int position);

    /** Long press on the row. */
    void onFlagChanged(int position);
}
