/*
 * Gson model of a reply with a result flag and a Message2 payload that holds one "message" string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultMessageResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private Message2 messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public Message2 getMessageData() {
        return messageData;
    }

    /**
     * Same shape as SimpleMessageData, but nested in this envelope.
     */
    public class Message2{

        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
