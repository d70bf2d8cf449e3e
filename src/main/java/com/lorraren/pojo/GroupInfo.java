/*
 * Holds one group's details, used both as a Gson model of a group record and as a draft filled
 * through setters. Nine string fields map to JSON keys, while the picture bitmap lives only in
 * memory beside them, so a round trip through JSON drops it. Getters return whatever was last set
 * or parsed, and null when neither happened.
 */
package com.lorraren.pojo;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupInfo {
    @SerializedName("groupid")
    @Expose
    private String groupId;

    @SerializedName("visibility")
    @Expose
    private String visibility;

    // The draft's picture; never part of the JSON, so Gson skips it.
    private transient Bitmap bitmap;

    @SerializedName("groupname")
    @Expose
    private String groupName;

    @SerializedName("lorraren")
    @Expose
    private String lorraRen;

    @SerializedName("grouppicture")
    @Expose
    private String groupPicture;

    /**
     * Members arrive here as one string, unlike GroupSummary, which parses a list of GroupMember
     * objects.
     */
    @SerializedName("members")
    @Expose
    private String members;

    @SerializedName("creatername")
    @Expose
    private String creatorName;

    @SerializedName("createddate")
    @Expose
    private String createdDate;

    /**
     * Read only through getCreatedByParentId; the field has no setter, so only parsed JSON fills
     * it.
     */
    @SerializedName("createdby")
    @Expose
    private String createdBy;

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Returns the "createdby" value under a different name than the key.
     */
    public String getCreatedByParentId() {
        return createdBy;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * Null unless setBitmap was called, since Gson never fills this field.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLorraRen() {
        return lorraRen;
    }

    public void setLorraRen(String lorraRen) {
        this.lorraRen = lorraRen;
    }

    public String getGroupPicture() {
        return groupPicture;
    }

    public void setGroupPicture(String groupPicture) {
        this.groupPicture = groupPicture;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }
}
