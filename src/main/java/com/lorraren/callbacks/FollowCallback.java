package com.lorraren.callbacks;

/**
 * Result of following or unfollowing a card: success, the card's new state and the server's
 * message.
 */
public interface FollowCallback {
    void onResult(Boolean success, Boolean isFollowing, String message);
}
