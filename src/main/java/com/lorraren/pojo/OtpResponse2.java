/*
 * Gson model of an OTP reply: "_resultflag" plus an OtpData with one boxed flag read from
 * "otpovercall".
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtpResponse2 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private OtpData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public OtpData getMessageData() {
        return messageData;
    }

    public OtpData getData() {
        return messageData;
    }

    public class OtpData {

        @SerializedName("otpovercall")
        @Expose
        private Boolean otpOverCall;

        /**
         * Returns the boxed Boolean, which is null when the key was absent, so using it directly
         * as a boolean needs a null check first.
         */
        public Boolean isOtpOverCallEnabled() {
            return otpOverCall;
        }
    }
}
