/*
 * Gson model of a reminder prompt reply: "_resultflag" plus a ReminderData carrying an image URL,
 * a title, a description and two button labels, all as strings.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReminderResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private ReminderData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public ReminderData getMessageData() {
        return messageData;
    }

    public class ReminderData {

        /**
         * Kept as a plain string; nothing here checks that it is a valid URL.
         */
        @SerializedName("imageurl")
        @Expose
        private String imageUrl;

        @SerializedName("title")
        @Expose
        private String title;

        @SerializedName("description")
        @Expose
        private String description;

        @SerializedName("buttontext")
        @Expose
        private String buttonText;

        @SerializedName("remindtext")
        @Expose
        private String remindText;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns "buttontext"; the getter's name differs from the key's.
         */
        public String getEditButtonText() {
            return buttonText;
        }

        /**
         * Returns the "remindtext" value; as with getEditButtonText, the getter's name differs
         * from the key's.
         */
        public String getRemindLaterText() {
            return remindText;
        }
    }
}
