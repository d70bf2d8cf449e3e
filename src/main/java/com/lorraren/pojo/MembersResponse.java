/*
 * Gson model of a members reply: "_resultflag" plus a MembersData holding a message and the list
 * of Card entries from the "members" array.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MembersResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private MembersData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public MembersData getMessageData() {
        return messageData;
    }

    /**
     * Alias of getMessageData that returns the same MembersData instance.
     */
    public MembersData getData() {
        return messageData;
    }

    public class MembersData {
        @SerializedName("members")
        @Expose
        private List<Card> members;
        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }

        /**
         * Null when the reply has no "members" array.
         */
        public List<Card> getMembers() {
            return members;
        }
    }
}
