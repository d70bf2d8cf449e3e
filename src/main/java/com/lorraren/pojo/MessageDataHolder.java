/*
 * Reads only the messagedata object of a reply and its message string; a _resultflag key, if sent,
 * is dropped because no field maps it.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageDataHolder {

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
