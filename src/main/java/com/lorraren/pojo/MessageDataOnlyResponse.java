/*
 * Keeps just the message string found inside messagedata; any other top-level keys, _resultflag
 * included, are skipped during parsing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageDataOnlyResponse {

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
