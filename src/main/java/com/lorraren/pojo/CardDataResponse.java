/*
 * Wraps a reply whose messagedata is a CompanyData object (cards, message, groups and brand
 * offices), alongside the _resultflag string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardDataResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CompanyData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CompanyData getMessageData() {
        return messageData;
    }
}
