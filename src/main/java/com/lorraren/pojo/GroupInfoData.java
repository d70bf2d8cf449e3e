/*
 * Payload of a group info reply: a message string and the GroupInfo records Gson builds from the
 * "groups" array, null when that key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupInfoData {
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("groups")
    @Expose
    private List<GroupInfo> groups;

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public String getMessage() {
        return message;
    }
}
