/*
 * Gson model of a reply with a title and a description: "_resultflag" plus a TitleDescriptionData
 * that holds the two strings.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TitleDescriptionResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private TitleDescriptionData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public TitleDescriptionData getMessageData() {
        return messageData;
    }

    /**
     * Both strings are exposed as received; either is null if its key is missing.
     */
    public class TitleDescriptionData {

        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("description")
        @Expose
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
