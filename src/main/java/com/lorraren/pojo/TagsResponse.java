/*
 * Gson model of a reply carrying several lists and one setting: "_resultflag" plus a TagsData with
 * tags, an invite message, spam messages, delete reasons and an integer interval.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagsResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private TagsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public TagsData getMessageData() {
        return messageData;
    }

    public class TagsData {
        @SerializedName("tags")
        @Expose
        private List<String> tags;
        @SerializedName("invitemessage")
        @Expose
        private String inviteMessage;
        /**
         * A list despite the singular name, parsed from the "spammessage" array.
         */
        @SerializedName("spammessage")
        @Expose
        private List<String> spamMessage;
        /**
         * Null when the key is absent; entries keep the JSON array's order.
         */
        @SerializedName("deletereasons")
        @Expose
        private List<String> deleteReasons;
        /**
         * Primitive int, so a missing "aciinterval" key leaves it at 0 rather than null.
         */
        @SerializedName("aciinterval")
        @Expose
        private int aciInterval;

        public List<String> getTags() {
            return tags;
        }

        public String getInviteMessage() {
            return inviteMessage;
        }

        public List<String> getSpamMessage() {
            return spamMessage;
        }

        public List<String> getDeleteReasons() {
            return deleteReasons;
        }

        public int getAciInterval() {
            return aciInterval;
        }
    }
}
