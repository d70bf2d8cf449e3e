/*
 * Holds one link record: a type, a "links" string and the record's "_id". Gson fills it from JSON,
 * or callers use the three-argument constructor. Type and links can be changed after creation;
 * recordId can only be set at construction or by Gson.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkInfo {

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("links")
    @Expose
    private String links;

    @SerializedName("_id")
    @Expose
    private String recordId;

    public LinkInfo() {
    }

    public LinkInfo(String type, String links, String recordId) {
        this.type = type;
        this.links = links;
        this.recordId = recordId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getRecordId() {
        return recordId;
    }
}
