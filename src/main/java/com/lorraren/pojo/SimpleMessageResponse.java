/*
 * Envelope of a message-only reply: "_resultflag" plus a top-level SimpleMessageData parsed from
 * "messagedata".
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SimpleMessageResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private SimpleMessageData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public SimpleMessageData getMessageData() {
        return messageData;
    }
}
