package com.lorraren.callbacks;

/**
 * Result of marking or unmarking a card as favourite: success, the card's new state and the
 * server's message.
 */
public interface FavouriteCallback {
    void onResult(Boolean success, Boolean isFavourite, String message);
}
