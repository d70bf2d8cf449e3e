/*
 * Maps only messagedata and its message string from a reply; the result flag is not stored, so
 * callers cannot read it from this type.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageDataResponse {

    @SerializedName("messagedata")
    @Expose
    private Message2 messageData;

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
