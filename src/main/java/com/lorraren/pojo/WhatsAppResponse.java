/*
 * Parses a reply pairing the _resultflag string with a WhatsAppMessage under messagedata; getData
 * and getMessageData both return that same object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WhatsAppResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private WhatsAppMessage messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public WhatsAppMessage getMessageData() {
        return messageData;
    }

    public WhatsAppMessage getData() {
        return messageData;
    }
}
