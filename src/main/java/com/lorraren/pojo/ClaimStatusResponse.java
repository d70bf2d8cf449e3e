/*
 * Gson model for a claim status reply, nested three levels deep. The envelope holds "_resultflag"
 * and a ClaimStatusData, which holds two strings and a ClaimOfferDetail with the offer's flags,
 * codes and card ids. Callers walk getMessageData, then getOffer, and each step can return null
 * because Gson leaves absent objects null. The classes have only getters, so every value comes
 * from parsed JSON.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClaimStatusResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private ClaimStatusData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public ClaimStatusData getMessageData() {
        return messageData;
    }

    /**
     * Middle layer of the reply: the offer object sits beside two plain strings, "junkmsg" and
     * "validuserblog".
     */
    public class ClaimStatusData {

        @SerializedName("junkmsg")
        @Expose
        private String junkMsg;

        @SerializedName("validuserblog")
        @Expose
        private String validUserBlog;

        @SerializedName("offer")
        @Expose
        private ClaimOfferDetail offer;

        public String getJunkMsg() {
            return junkMsg;
        }

        public String getValidUserBlog() {
            return validUserBlog;
        }

        public ClaimOfferDetail getOffer() {
            return offer;
        }
    }

    /**
     * Mixes boxed and primitive fields: the three boolean flags fall back to false when their keys
     * are missing, while redeemStateAvailable stays null.
     */
    public class ClaimOfferDetail {
        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("message")
        @Expose
        private String message;

        @SerializedName("redeemstateavailable")
        @Expose
        private Integer redeemStateAvailable;

        @SerializedName("statisticshtml")
        @Expose
        private String statisticsHtml;

        /**
         * Primitive boolean, so a reply without "isvaliduser" reads as false, the same as an
         * explicit false.
         */
        @SerializedName("isvaliduser")
        @Expose
        private boolean isValidUser;

        @SerializedName("isclaimrequired")
        @Expose
        private boolean isClaimRequired;

        @SerializedName("isjunk")
        @Expose
        private boolean isJunk;

        @SerializedName("offercode")
        @Expose
        private String offerCode;

        /**
         * Both card ids are kept as strings exactly as received; nothing here relates cardId to
         * parentCardId.
         */
        @SerializedName("cardid")
        @Expose
        private String cardId;

        @SerializedName("parentcardid")
        @Expose
        private String parentCardId;

        @SerializedName("onclaim")
        @Expose
        private String onClaim;

        /**
         * Unboxes the Integer field into an int, so calling this on a reply without
         * "redeemstateavailable" throws NullPointerException.
         */
        public int getRedeemStateAvailable() {
            return redeemStateAvailable;
        }

        public String getStatisticsHtml() {
            return statisticsHtml;
        }

        public String getOfferCode() {
            return offerCode;
        }

        public String getOnClaim() {
            return onClaim;
        }

        public String getType() {
            return type;
        }

        public String getParentCardId() {
            return parentCardId;
        }

        public String getCardId() {
            return cardId;
        }

        public String getMessage() {
            return message;
        }

        public boolean isClaimRequired() {
            return isClaimRequired;
        }

        public boolean isJunk() {
            return isJunk;
        }

        public boolean isValidUser() {
            return isValidUser;
        }
    }
}
