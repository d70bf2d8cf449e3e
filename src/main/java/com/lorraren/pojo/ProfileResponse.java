/*
 * Wraps a profile reply: the _resultflag string and a ProfileMessage parsed from messagedata, each
 * null if its key is missing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private ProfileMessage messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public ProfileMessage getMessageData() {
        return messageData;
    }
}
