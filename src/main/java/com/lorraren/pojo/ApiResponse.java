/*
 * Gson model of a server reply: a result flag string, an error code, and a messagedata object
 * holding a message and a token. getData and getMessageData return the same nested object, and
 * nothing here sets the fields, so they stay null unless Gson fills them from JSON.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private AuthMessageData messageData;
    @SerializedName("errorcode")
    @Expose
    private String errorCode;

    public String getResultFlag() {
        return resultFlag;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public AuthMessageData getMessageData() {
        return messageData;
    }

    public AuthMessageData getData() {
        return messageData;
    }

    public class AuthMessageData {
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("token")
        @Expose
        private String token;

        public String getMessage() {
            return message;
        }

        public String getToken() {
            return token;
        }

    }
}
