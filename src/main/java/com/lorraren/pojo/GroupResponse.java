package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to creating a group: the group as the server stored it, with a message.
 */
public class GroupResponse {

    @SerializedName("_resultflag")
    @Expose
    private String success;
    @SerializedName("messagedata")
    @Expose
    private GroupDetails data;

    public String getSuccess() {
        return success;
    }

    public GroupDetails getData() {
        return data;
    }

    public static class GroupDetails extends GroupSummary {

        @SerializedName("message")
        @Expose
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
