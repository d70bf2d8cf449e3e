/*
 * Parses a reply whose messagedata is a JSON array of Notification3 entries, next to the
 * _resultflag string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NotificationResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    /**
     * The null initializer matches the default; the list stays null unless messagedata is present
     * in the reply.
     */
    @SerializedName("messagedata")
    @Expose
    private ArrayList<Notification3> messageData = null;

    public String getResultFlag() {
        return resultFlag;
    }

    public ArrayList<Notification3> getMessageData() {
        return messageData;
    }
}
