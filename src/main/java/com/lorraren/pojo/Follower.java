/*
 * Maps one follower entry as two plain strings with getters and setters; followers is a single
 * string, not a list.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Follower {

    @Expose
    @SerializedName("cardid")
    private String cardId;

    @Expose
    @SerializedName("followers")
    private String followers;

    public String getFollowers() {
        return followers;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
