/*
 * Gson model of one group in a list reply: the group's identity, name, picture and creation fields
 * as strings, plus two nested lists, the cards displayed for members and the full GroupMember
 * rows. There are only getters, so every value comes from parsed JSON.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupSummary {
    @SerializedName("groupid")
    @Expose
    private String groupId;

    @SerializedName("visibility")
    @Expose
    private String visibility;

    @SerializedName("groupname")
    @Expose
    private String groupName;

    @SerializedName("lorraren")
    @Expose
    private String lorraRen;

    @SerializedName("grouppicture")
    @Expose
    private String groupPicture;

    @SerializedName("createddate")
    @Expose
    private String createdDate;

    @SerializedName("creatername")
    @Expose
    private String creatorName;

    /**
     * The explicit null matches the Java default; Gson replaces it only when "membercardsdisplay"
     * is present, so callers see null otherwise.
     */
    @SerializedName("membercardsdisplay")
    @Expose
    private List<CardListResponse2.CardSummary> memberCardsDisplay = null;

    /**
     * Follows the same null rule as memberCardsDisplay; each entry carries that member's role
     * flags.
     */
    @SerializedName("members")
    @Expose
    private List<GroupMember> members = null;

    public List<CardListResponse2.CardSummary> getMemberCardsDisplay() {
        return memberCardsDisplay;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getLorraRen() {
        return lorraRen;
    }

    public String getGroupPicture() {
        return groupPicture;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
