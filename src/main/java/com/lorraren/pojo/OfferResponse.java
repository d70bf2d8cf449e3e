/*
 * Parses a single-offer reply. "messagedata" becomes an OfferData carrying status texts
 * ("message", "junkmsg", "validuserblog") and one nested "offer" object read into OfferDetail.
 * OfferDetail holds a sequence number and a label for each of the participate, donate, redeem,
 * invite and statistic buttons, flags such as "isdonate" and "isinvitevisible", the offer and card
 * ids, and HTML detail. Flags are kept as Boolean and sequences as Integer, so an absent key stays
 * null rather than false or 0. Nothing can be changed after parsing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfferResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private OfferData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public OfferData getMessageData() {
        return messageData;
    }

    public class OfferData {

        @SerializedName("message")
        @Expose
        private String message;

        @SerializedName("junkmsg")
        @Expose
        private String junkMsg;

        @SerializedName("validuserblog")
        @Expose
        private String validUserBlog;

        /**
         * The nested "offer" object; null when the reply omits it, so check getOffer() before
         * calling any OfferDetail getter.
         */
        @SerializedName("offer")
        @Expose
        private OfferDetail offer;

        public String getMessage() {
            return message;
        }

        public String getJunkMsg() {
            return junkMsg;
        }

        public String getValidUserBlog() {
            return validUserBlog;
        }

        public OfferDetail getOffer() {
            return offer;
        }
    }

    /**
     * Holds the nested "offer" object. Its "message" key is separate from OfferData's "message",
     * which sits one level up in the reply.
     */
    public class OfferDetail {

        @SerializedName("detailhtml")
        @Expose
        private String detailHtml;

        @SerializedName("invitationmessage")
        @Expose
        private String invitationMessage;

        @SerializedName("isdonate")
        @Expose
        private Boolean isDonate;

        @SerializedName("isinvitevisible")
        @Expose
        private Boolean isInviteVisible;

        @SerializedName("isstateavailable")
        @Expose
        private Boolean isStateAvailable;

        @SerializedName("isparticipatebutton")
        @Expose
        private Boolean isParticipateButton;

        /**
         * One of five button sequence numbers (participate, donate, redeem, invite, statistic).
         * Each is an Integer and stays null when its key is missing, while the int sequences in
         * OffersResponse.Deal fall to 0.
         */
        @SerializedName("participatebuttonsequence")
        @Expose
        private Integer participateButtonSequence;

        @SerializedName("donatebuttonsequence")
        @Expose
        private Integer donateButtonSequence;

        @SerializedName("redeembuttonsequence")
        @Expose
        private Integer redeemButtonSequence;

        @SerializedName("invitebuttonsequence")
        @Expose
        private Integer inviteButtonSequence;

        @SerializedName("statisticbuttonsequence")
        @Expose
        private Integer statisticButtonSequence;

        @SerializedName("participatebuttontext")
        @Expose
        private String participateButtonText;

        @SerializedName("donatebuttontext")
        @Expose
        private String donateButtonText;

        @SerializedName("invitebuttontext")
        @Expose
        private String inviteButtonText;

        @SerializedName("redeembuttontext")
        @Expose
        private String redeemButtonText;

        @SerializedName("statisticbuttontext")
        @Expose
        private String statisticButtonText;

        @SerializedName("offercode")
        @Expose
        private String offerCode;

        @SerializedName("onclaim")
        @Expose
        private String onClaim;

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("isclaimrequired")
        @Expose
        private Boolean isClaimRequired;

        @SerializedName("message")
        @Expose
        private String message;

        @SerializedName("isjunk")
        @Expose
        private Boolean isJunk;

        @SerializedName("isvaliduser")
        @Expose
        private Boolean isValidUser;

        @SerializedName("parentcardid")
        @Expose
        private String parentCardId;

        @SerializedName("cardid")
        @Expose
        private String cardId;

        public String getDetailHtml() {
            return detailHtml;
        }

        public String getInvitationMessage() {
            return invitationMessage;
        }

        /**
         * Unboxes the Boolean field, so this needs the "isdonate" key to have been present; a null
         * field throws NullPointerException here.
         */
        public boolean isDonate() {
            return isDonate;
        }

        /**
         * Unboxes like isDonate(), so it needs "isinvitevisible" to be present in the reply.
         */
        public boolean isInviteVisible() {
            return isInviteVisible;
        }

        /**
         * Returns the Boolean itself, so null (key absent) reaches the caller; isDonate() unboxes
         * instead.
         */
        public Boolean isStateAvailable() {
            return isStateAvailable;
        }

        public Boolean isParticipateButton() {
            return isParticipateButton;
        }

        public Integer getParticipateButtonSequence() {
            return participateButtonSequence;
        }

        public Integer getDonateButtonSequence() {
            return donateButtonSequence;
        }

        public Integer getRedeemButtonSequence() {
            return redeemButtonSequence;
        }

        public Integer getInviteButtonSequence() {
            return inviteButtonSequence;
        }

        public Integer getStatisticButtonSequence() {
            return statisticButtonSequence;
        }

        public String getParticipateButtonText() {
            return participateButtonText;
        }

        public String getDonateButtonText() {
            return donateButtonText;
        }

        public String getInviteButtonText() {
            return inviteButtonText;
        }

        public String getRedeemButtonText() {
            return redeemButtonText;
        }

        public String getStatisticButtonText() {
            return statisticButtonText;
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

        /**
         * Unboxes the field; the "isjunk" key must have been present or this throws
         * NullPointerException.
         */
        public boolean isJunk() {
            return isJunk;
        }

        /**
         * Unboxes the field; the "isvaliduser" key must have been present or this throws
         * NullPointerException.
         */
        public boolean isValidUser() {
            return isValidUser;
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

        /**
         * Returns the wrapper as parsed: TRUE, FALSE, or null when "isclaimrequired" is absent.
         */
        public Boolean isClaimRequired() {
            return isClaimRequired;
        }
    }
}
