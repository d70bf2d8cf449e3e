/*
 * Maps one entry of the displaynotification array to two raw strings, isviewed and datavalue, with
 * getters but no setters.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification {

    @Expose
    @SerializedName("isviewed")
    private String isViewed;

    @Expose
    @SerializedName("datavalue")
    private String dataValue;

    public String getIsViewed() {
        return isViewed;
    }

    public String getDataValue() {
        return dataValue;
    }
}
