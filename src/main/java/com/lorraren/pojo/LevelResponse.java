/*
 * Gson model of a levels reply: the envelope's "_resultflag" plus a LevelData with three string
 * values keyed "zerolevel", "firstlevel" and "secondlevel".
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LevelResponse {
 @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private LevelData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public LevelData getMessageData() {
        return messageData;
    }

    /**
     * Each level stays a string as received, and nothing ties the three together; a missing key
     * leaves its getter returning null.
     */
    public class LevelData {

        @SerializedName("zerolevel")
        @Expose
        private String zeroLevel;
        @SerializedName("firstlevel")
        @Expose
        private String firstLevel;
        @SerializedName("secondlevel")
        @Expose
        private String secondLevel;

        public String getZeroLevel() {
            return zeroLevel;
        }

        public String getFirstLevel() {
            return firstLevel;
        }

        public String getSecondLevel() {
            return secondLevel;
        }
    }
}
