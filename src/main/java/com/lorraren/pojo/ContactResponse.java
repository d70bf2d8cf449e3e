/*
 * Gson target for a contact reply: the "_resultflag" string plus a "messagedata" object parsed as
 * SimpleMessageData, both exposed read-only through getters.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactResponse {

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
