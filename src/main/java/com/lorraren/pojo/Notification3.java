/*
 * Models one notification entry from a list reply: its id, type, a data string, a date-time string
 * and a sync flag, each filled from the matching JSON key.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification3 {

    @SerializedName("_id")
    @Expose
    private String id;
    /**
     * A primitive boolean, so an entry without issynconmobile reads as false.
     */
    @SerializedName("issynconmobile")
    @Expose
    private boolean isSyncOnMobile;
    @SerializedName("notificationtype")
    @Expose
    private String notificationType;
    @SerializedName("data")
    @Expose
    private String data;
    @SerializedName("notificationdatetime")
    @Expose
    private String notificationDateTime;

    public String getId() {
        return id;
    }

    public boolean isSyncOnMobile() {
        return isSyncOnMobile;
    }

    public String getNotificationType() {
        return notificationType;
    }

    /**
     * The data value is kept as a plain string; any structure inside it has to be parsed by the
     * caller.
     */
    public String getData() {
        return data;
    }

    public String getNotificationDateTime() {
        return notificationDateTime;
    }
}
