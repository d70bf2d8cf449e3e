/*
 * Maps one entry of a card's cardemails array: the address, its type string and two boolean flags,
 * each with a plain getter and setter.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardEmail {

    @Expose
    @SerializedName("email")
    private String email;

    /**
     * primary and verified are real booleans here and default to false when the key is absent,
     * whereas CardNumber keeps the same keys as strings.
     */
    @Expose
    @SerializedName("isprimary")
    private boolean primary;

    @Expose
    @SerializedName("isverified")
    private boolean verified;

    @Expose
    @SerializedName("type")
    private String type;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
