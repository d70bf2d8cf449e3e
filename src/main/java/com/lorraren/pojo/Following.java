/*
 * Pairs the cardid and followcardid strings from one entry of the followings array, each with a
 * getter and setter; both stay null until Gson or a setter fills them.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Following {

    @Expose
    @SerializedName("cardid")
    private String cardId;

    @Expose
    @SerializedName("followcardid")
    private String followCardId;

    public String getFollowCardId() {
        return followCardId;
    }

    public void setFollowCardId(String followCardId) {
        this.followCardId = followCardId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
