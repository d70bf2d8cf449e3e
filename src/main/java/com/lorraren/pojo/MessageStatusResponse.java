/*
 * Holds a reply's _resultflag string and a messagedata object that carries one message string. Two
 * getters expose that same object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageStatusResponse {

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
     * Returns the same object as getMessageData, since both read the one messageData field.
     */
    public Message2 getData() {
        return messageData;
    }

    public class Message2{

        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
