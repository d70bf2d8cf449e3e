/*
 * Gson model of a reply carrying a list of strings: "_resultflag" plus a ResponseListData with a
 * message and the "response" array.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseListResponse {


    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private ResponseListData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public ResponseListData getMessageData() {
        return messageData;
    }

    public class ResponseListData {

        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("response")
        @Expose
        private List<String> response;

        public String getMessage() {
            return message;
        }

        /**
         * Null if "response" was absent; an empty JSON array gives an empty list instead.
         */
        public List<String> getResponse() {
            return response;
        }
    }
}
