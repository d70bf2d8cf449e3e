/*
 * Gson model of one member row in a group: the card and group it links, three role and state
 * flags, and a list of number strings. Missing boolean keys leave the flags false.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupMember {
    @SerializedName("cardid")
    @Expose
    private String cardId;
    @SerializedName("groupid")
    @Expose
    private String groupId;
    @SerializedName("isdeleted")
    @Expose
    private boolean isDeleted;
    @SerializedName("isadmin")
    @Expose
    private boolean isAdmin;
    /**
     * Reads the key spelled "ismodrator" in the JSON.
     */
    @SerializedName("ismodrator")
    @Expose
    private boolean isModerator;
    @SerializedName("nativemembers")
    @Expose
    private List<String> nativeMembers;

    /**
     * Returns the "nativemembers" list, null if the key was absent.
     */
    public List<String> getNumbers() {
        return nativeMembers;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isModerator() {
        return isModerator;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * Returns the same cardId as getCardId; no separate parent field is parsed.
     */
    public String getParentCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
