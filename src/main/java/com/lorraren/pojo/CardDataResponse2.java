/*
 * Wraps a reply whose messagedata is parsed into GroupInfoData, alongside the _resultflag string.
 * Neither field has a setter, so both are read only through the getters.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardDataResponse2 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private GroupInfoData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public GroupInfoData getMessageData() {
        return messageData;
    }
}
