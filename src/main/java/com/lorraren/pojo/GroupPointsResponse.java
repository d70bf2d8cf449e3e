/*
 * Gson model for a per-group points reply. The envelope holds "_resultflag" and a GroupPointsData,
 * whose "groupwiselist" array becomes GroupPoints entries, each with a group id, a name and two
 * point values. Callers reach the list through getMessageData, then getItems.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupPointsResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private GroupPointsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public GroupPointsData getMessageData() {
        return messageData;
    }

    public class GroupPoints {

        @SerializedName("groupid")
        @Expose
        private String groupId;
        @SerializedName("groupname")
        @Expose
        private String groupName;
        /**
         * Both point values stay strings as received, so any comparison or ratio needs them parsed
         * to numbers first.
         */
        @SerializedName("outofpoint")
        @Expose
        private String outOfPoint;
        @SerializedName("currentpoint")
        @Expose
        private String currentPoint;

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getOutOfPoint() {
            return outOfPoint;
        }

        public String getCurrentPoint() {
            return currentPoint;
        }
    }

    public class GroupPointsData {

        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("groupwiselist")
        @Expose
        private List<GroupPoints> groupWiseList;

        public String getMessage() {
            return message;
        }

        /**
         * Returns the "groupwiselist" array under a shorter name, null if the reply lacked it.
         */
        public List<GroupPoints> getItems() {
            return groupWiseList;
        }
    }
}
