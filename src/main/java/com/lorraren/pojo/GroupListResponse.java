/*
 * Envelope of a group list reply: "_resultflag" plus a GroupsData payload, whose groups are
 * GroupSummary records rather than GroupInfo ones.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupListResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private GroupsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public GroupsData getMessageData() {
        return messageData;
    }

}
