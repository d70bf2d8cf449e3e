/*
 * Gson model of one contact: an id and a number, both kept as strings exactly as they appear under
 * "contactid" and "number".
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactEntry {

    @SerializedName("contactid")
    @Expose
    private String contactId;

    @SerializedName("number")
    @Expose
    private String number;

    public String getContactId() {
        return contactId;
    }

    public String getNumber() {
        return number;
    }
}
