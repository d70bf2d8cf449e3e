/*
 * Gson target for a reply whose "messagedata" carries a status "message" and a "vcfdata" string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VcfResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private VcfData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public VcfData getMessageData() {
        return messageData;
    }

    public class VcfData {

        @SerializedName("message")
        @Expose
        private String message;

        @SerializedName("vcfdata")
        @Expose
        private String vcfData;

        public String getMessage() {
            return message;
        }

        /**
         * Returns the "vcfdata" string exactly as received, with no parsing or decoding here; null
         * when the key is absent.
         */
        public String getVcf() {
            return vcfData;
        }
    }
}
