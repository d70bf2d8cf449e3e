/*
 * Holds a parsed call-history reply. Gson maps the top-level "_resultflag" and "messagedata" keys
 * onto this object, "messagedata" onto a CallHistoryData, and each element of its "history" array
 * onto a CallHistoryItem. Callers go getMessageData(), then getHistory(), then each item's
 * getters. Any level can be null when its key is absent, so each step needs a null check. No
 * setters exist, so values stay as parsed.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CallHistoryResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private CallHistoryData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CallHistoryData getMessageData() {
        return messageData;
    }

    public class CallHistoryData {

        @SerializedName("history")
        @Expose
        private List<CallHistoryItem> history = null;

        public List<CallHistoryItem> getHistory() {
            return history;
        }

    }

    /**
     * Every field is a reference type, so any key missing from a record leaves null. Null-check
     * getIsFromLorraRen and getDuration before unboxing them.
     */
    public class CallHistoryItem {

        @SerializedName("_id")
        @Expose
        private String recordId;

        @SerializedName("isfromsharkid")
        @Expose
        private Boolean isFromLorraRen;

        /**
         * Kept as the raw "startdatetime" string; no date parsing or time zone handling happens
         * here.
         */
        @SerializedName("startdatetime")
        @Expose
        private String startDateTime;

        /**
         * An absent "duration" gives null, while a sent 0 gives Integer 0, so the two cases can be
         * told apart.
         */
        @SerializedName("duration")
        @Expose
        private Integer duration;

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("callparentcardid")
        @Expose
        private String callParentCardId;

        @SerializedName("callcardid")
        @Expose
        private String callCardId;

        @SerializedName("number")
        @Expose
        private String number;

        @SerializedName("officeid")
        @Expose
        private String officeId;

        @SerializedName("companyid")
        @Expose
        private String companyId;

        @SerializedName("simno")
        @Expose
        private String simNo;

        public String getRecordId() {
            return recordId;
        }

        public Boolean getIsFromLorraRen() {
            return isFromLorraRen;
        }

        public String getStartDateTime() {
            return startDateTime;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getType() {
            return type;
        }

        public String getCallParentCardId() {
            return callParentCardId;
        }

        public String getCallCardId() {
            return callCardId;
        }

        public String getNumber() {
            return number;
        }

        public String getOfficeId() {
            return officeId;
        }

        public String getCompanyId() {
            return companyId;
        }

        public String getSimNo() {
            return simNo;
        }

    }
}
