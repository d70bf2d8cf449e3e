/*
 * Parses a version and settings reply. "messagedata" becomes VersionData, which holds version
 * strings ("newapiversion", "apiversion", "tandcversion"), point totals and level counts kept as
 * strings, a help link, and five integer limits. Callers read it through getMessageData(); all
 * values are fixed once parsed.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private VersionData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public VersionData getMessageData() {
        return messageData;
    }

    public class VersionData {

        @SerializedName("newapiversion")
        @Expose
        private String newApiVersion;

        @SerializedName("apiversion")
        @Expose
        private String apiVersion;

        @SerializedName("tandcversion")
        @Expose
        private String tandCVersion;

        /**
         * Totals and the three level counts are strings, so callers convert them before comparing
         * or summing; a missing key leaves null.
         */
        @SerializedName("totalcashpoint")
        @Expose
        private String totalCashPoint;

        @SerializedName("totaldealpoint")
        @Expose
        private String totalDealPoint;

        @SerializedName("totalpoint")
        @Expose
        private String totalPoint;

        @SerializedName("zerolevelcount")
        @Expose
        private String zeroLevelCount;

        @SerializedName("firstlevelcount")
        @Expose
        private String firstLevelCount;

        @SerializedName("secondlevelcount")
        @Expose
        private String secondLevelCount;

        @SerializedName("helplink")
        @Expose
        private String helpLink;

        /**
         * The size and count limits are primitive ints, so a key absent from the reply reads as 0
         * rather than null; a caller treating 0 as a real limit cannot tell the two apart.
         */
        @SerializedName("pbimagesizelimit")
        @Expose
        private int pbImageSizeLimit;

        @SerializedName("pbpdfsizelimit")
        @Expose
        private int pbPdfSizeLimit;

        @SerializedName("pbimagelimit")
        @Expose
        private int pbImageLimit;

        @SerializedName("pbpdflimit")
        @Expose
        private int pbPdfLimit;

        /**
         * Also an int, so it is 0 when "ymkfriendrequired" is missing.
         */
        @SerializedName("ymkfriendrequired")
        @Expose
        private int ymkFriendRequired;

        public String getHelpLink() {
            return helpLink;
        }

        public String getZeroLevelCount() {
            return zeroLevelCount;
        }

        /**
         * Returns the "newapiversion" string as sent; comparing it with getApiVersion() is left to
         * callers.
         */
        public String getNewApiVersion() {
            return newApiVersion;
        }

        public String getApiVersion() {
            return apiVersion;
        }

        public String getTandCVersion() {
            return tandCVersion;
        }

        public String getTotalCashPoint() {
            return totalCashPoint;
        }

        public String getTotalDealPoint() {
            return totalDealPoint;
        }

        public String getTotalPoint() {
            return totalPoint;
        }

        public String getFirstLevelCount() {
            return firstLevelCount;
        }

        public String getSecondLevelCount() {
            return secondLevelCount;
        }

        /**
         * Returns the parsed "pbimagesizelimit" value in whatever unit the reply uses; nothing
         * here scales it.
         */
        public int getPbImageSizeLimit() {
            return pbImageSizeLimit;
        }

        public int getPbPdfSizeLimit() {
            return pbPdfSizeLimit;
        }

        public int getPbImageLimit() {
            return pbImageLimit;
        }

        public int getPbPdfLimit() {
            return pbPdfLimit;
        }

        public int getYmkFriendRequired() {
            return ymkFriendRequired;
        }
    }
}
