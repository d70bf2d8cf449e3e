/*
 * Parses a reply where only _resultflag carries data. messagedata maps to Payload, which has no
 * fields, so any keys inside it are ignored.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmptyResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private Payload messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public Payload getMessageData() {
        return messageData;
    }

    public class Payload{}
}
