/*
 * Payload of a group list reply: just the "groups" array as GroupSummary records, null if the key
 * is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupsData {
    @SerializedName("groups")
    @Expose
    private List<GroupSummary> groups;

    public List<GroupSummary> getGroups() {
        return groups;
    }
}
