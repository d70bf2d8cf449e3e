/*
 * Envelope of an offer details reply: "_resultflag" plus an OfferDetailsWrapper parsed from
 * "messagedata".
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfferDetailsResponse {
    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private OfferDetailsWrapper messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public OfferDetailsWrapper getMessageData() {
        return messageData;
    }

    /**
     * Second name for getMessageData; both return the same wrapper, or null when it is absent.
     */
    public OfferDetailsWrapper getData() {
        return messageData;
    }
}
