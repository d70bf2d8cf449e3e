/*
 * Outer envelope of a card list reply: Gson fills the "_resultflag" string and parses the
 * "messagedata" object into a CardListResponse4.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardsEnvelopeResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CardListResponse4 messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardListResponse4 getMessageData() {
        return messageData;
    }

    /**
     * Second name for getMessageData; both return the same parsed CardListResponse4, or null when
     * the key was absent.
     */
    public CardListResponse4 getData() {
        return messageData;
    }
}
