/*
 * Gson envelope pairing _resultflag with a messagedata object parsed as OfferListResponse; getData
 * and getMessageData return the same instance.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WrappedResponse {
    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private OfferListResponse messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public OfferListResponse getMessageData() {
        return messageData;
    }

    public OfferListResponse getData() {
        return messageData;
    }
}
