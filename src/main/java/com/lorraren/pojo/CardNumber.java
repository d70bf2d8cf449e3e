/*
 * Maps one entry of a card's cardnumbers array, keeping every value as a string, including the
 * isprimary, isverified and ispublic flags, so callers compare text rather than test booleans. No
 * field has an initial value, so a missing key leaves null.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardNumber {

    @Expose
    @SerializedName("number")
    private String number;

    @Expose
    @SerializedName("isprimary")
    private String primary;

    @Expose
    @SerializedName("isverified")
    private String verified;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("ispublic")
    private String isPublic;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getVerified() {
        return verified;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * isPublic can be set and is serialized, but the class offers no getter for it.
     */
    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }
}
