/*
 * Envelope whose "messagedata" payload is a MessageBody; getData and getMessageData both return
 * that same parsed object, or null when it is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private MessageBody messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public MessageBody getMessageData() {
        return messageData;
    }

    public MessageBody getData() {
        return messageData;
    }
}
