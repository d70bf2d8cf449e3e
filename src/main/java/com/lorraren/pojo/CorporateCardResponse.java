package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to verifying a corporate email: whether the email is now verified or its company's card
 * template is still pending, and the brand, company and offices it belongs to.
 */
public class CorporateCardResponse {

    @SerializedName("_resultflag")
    @Expose
    private String success;
    @SerializedName("messagedata")
    @Expose
    private CorporateEmailData messageData;

    public String getSuccess() {
        return success;
    }

    public CorporateEmailData getMessageData() {
        return messageData;
    }

    public static class CorporateEmailData extends PojoCorporateCardData.Messagedata {

        @SerializedName("isemailverified")
        @Expose
        private boolean emailVerified;
        @SerializedName("istemplatepending")
        @Expose
        private boolean templatePending;

        public boolean isEmailVerified() {
            return emailVerified;
        }

        public boolean isTemplatePending() {
            return templatePending;
        }
    }
}
