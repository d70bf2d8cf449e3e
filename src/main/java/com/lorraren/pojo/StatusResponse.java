/*
 * Holds a reply's _resultflag string plus a messagedata object whose only field is a message
 * string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {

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

    public class Message2{

        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
