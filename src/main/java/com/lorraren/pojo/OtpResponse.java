package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to asking for an email code: one option per address a code was sent to, or a message
 * (and whether the user is already a member of the company).
 */
public class OtpResponse {

    @SerializedName("_resultflag")
    @Expose
    private String success;
    @SerializedName("messagedata")
    @Expose
    private OtpMessageData messageData;

    public String getSuccess() {
        return success;
    }

    public OtpMessageData getMessageData() {
        return messageData;
    }

    public static class OtpMessageData {

        @SerializedName("opts")
        @Expose
        private List<OtpOption> opts;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("isalreadymember")
        @Expose
        private boolean alreadyMember;

        public List<OtpOption> getOpts() {
            return opts;
        }

        public String getMessage() {
            return message;
        }

        public boolean isAlreadyMember() {
            return alreadyMember;
        }

        public static class OtpOption {

            @SerializedName("otpid")
            @Expose
            private String otpId;
            @SerializedName("otpagainst")
            @Expose
            private String otpAgainst;
            @SerializedName("iscodesent")
            @Expose
            private boolean codeSent;

            public String getOtpId() {
                return otpId;
            }

            public String getOtpAgainst() {
                return otpAgainst;
            }

            public boolean isCodeSent() {
                return codeSent;
            }
        }
    }
}
