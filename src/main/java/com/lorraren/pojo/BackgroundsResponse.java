/*
 * Gson envelope pairing the _resultflag string with a messagedata object read as BackgroundsData;
 * both getters return null when their keys are absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BackgroundsResponse {
    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private BackgroundsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public BackgroundsData getMessageData() {
        return messageData;
    }
}
