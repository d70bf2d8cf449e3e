/*
 * Parses a verification-status reply in three levels: the outer result flag, "messagedata" as
 * RequestStatusData with a text "message", and its "requeststatus" object as VerificationState.
 * VerificationState holds four primitive booleans and a company id. Callers reach them through
 * getMessageData().getRequestStatus() and must check each level for null.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerificationResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private RequestStatusData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public RequestStatusData getMessageData() {
        return messageData;
    }

    public class RequestStatusData {

        @SerializedName("requeststatus")
        @Expose
        private VerificationState requestStatus;

        @SerializedName("message")
        @Expose
        private String message;

        public VerificationState getRequestStatus() {
            return requestStatus;
        }

        public String getMessage() {
            return message;
        }
    }

    public class VerificationState {

        /**
         * Primitive booleans: an absent key reads as false, so false cannot tell "not verified"
         * from "not reported".
         */
        @SerializedName("isverified")
        @Expose
        private boolean isVerified;

        @SerializedName("iscompanycreated")
        @Expose
        private boolean isCompanyCreated;

        @SerializedName("isofficecreated")
        @Expose
        private boolean isOfficeCreated;

        @SerializedName("isbrandcreated")
        @Expose
        private boolean isBrandCreated;

        /**
         * Null unless the reply includes "companyid".
         */
        @SerializedName("companyid")
        @Expose
        private String companyId;

        public boolean isVerified() {
            return isVerified;
        }

        public boolean isCompanyCreated() {
            return isCompanyCreated;
        }

        public boolean isOfficeCreated() {
            return isOfficeCreated;
        }

        public boolean isBrandCreated() {
            return isBrandCreated;
        }

        public String getCompanyId() {
            return companyId;
        }
    }

}
