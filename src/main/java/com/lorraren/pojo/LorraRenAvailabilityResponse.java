/*
 * Gson model of an availability check reply: "_resultflag" plus a message and one availability
 * flag.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LorraRenAvailabilityResponse {
    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private LorraRenAvailabilityData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public LorraRenAvailabilityData getMessageData() {
        return messageData;
    }

    public class LorraRenAvailabilityData {

        @SerializedName("message")
        @Expose
        private String message;
        /**
         * Filled from the "sharkidavailable" key; the field name differs from the key, so the
         * annotation is what binds them.
         */
        @SerializedName("sharkidavailable")
        @Expose
        private boolean lorraRenAvailable;

        public String getMessage() {
            return message;
        }

        /**
         * Returns false when the key is missing, since the field is a primitive boolean.
         */
        public boolean isAvailable() {
            return lorraRenAvailable;
        }
    }
}
