/*
 * Gson model of a reply whose payload carries only a message: "_resultflag" and a MessageOnlyData
 * that wraps one string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageOnlyResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private MessageOnlyData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public MessageOnlyData getMessageData() {
        return messageData;
    }

    /**
     * SimpleMessageData and ResultMessageResponse.Message2 have the same single "message" field;
     * this copy is nested in its own envelope.
     */
    public class MessageOnlyData {

        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
