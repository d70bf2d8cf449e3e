package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope for a reply whose messagedata carries only a message. Gson fills each field from the
 * JSON key named above it.
 */
public class StatusMessageResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private StatusMessageData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public StatusMessageData getMessageData() {
        return messageData;
    }

    public class StatusMessageData {

        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
