/*
 * Envelope of a group info reply: the "_resultflag" string plus a GroupInfoData payload that Gson
 * parses from "messagedata".
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupInfoResponse {
    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private GroupInfoData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public GroupInfoData getMessageData() {
        return messageData;
    }
}
