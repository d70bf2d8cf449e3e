package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card found near the device: how it was found (type, search id), whose it is, and how far it
 * was. Every value is kept as the text stored in the nearFieldData table.
 */
public class NearFieldData {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("searchid")
    @Expose
    private String searchId;
    @SerializedName("parentcardid")
    @Expose
    private String parentCardId;
    @SerializedName("issaved")
    @Expose
    private String isSaved;
    @SerializedName("isdeleted")
    @Expose
    private String isDeleted;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("distance")
    @Expose
    private String distance;

    public String getType() {
        return type;
    }

    public String getSearchId() {
        return searchId;
    }

    public String getParentCardId() {
        return parentCardId;
    }

    public String getIsSaved() {
        return isSaved;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDistance() {
        return distance;
    }
}
