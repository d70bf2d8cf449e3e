/*
 * Parses an offers-list reply. "messagedata" becomes OffersData, which carries point totals and
 * status texts as strings plus an "offers" array of OfferItem. OfferItem reads the keys of
 * OfferResponse.OfferDetail for a list entry, adds keys such as "dealthumb", "footertitle",
 * "isactive", "statisticshtml" and "participationmessage", and has two setters that override
 * parsed flags. Deal reads most of the same keys into a static class with primitive flags and
 * sequences, so absent values become false or 0 instead of null. Several getters are named unlike
 * their keys, so the @SerializedName string, not the getter name, decides the mapping.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffersResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private OffersData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public OffersData getMessageData() {
        return messageData;
    }

    /**
     * Returns the same OffersData as getMessageData(); both read one field.
     */
    public OffersData getData() {
        return messageData;
    }

    public class OffersData {

        @SerializedName("junkmsg")
        @Expose
        private String junkMsg;

        /**
         * Read from the "changesharkidmsg" key, whatever the field is named.
         */
        @SerializedName("changesharkidmsg")
        @Expose
        private String changeLorraRenMsg;

        @SerializedName("validuserblog")
        @Expose
        private String validUserBlog;

        /**
         * Point totals arrive as strings, so callers must parse them before any arithmetic; a
         * non-numeric or absent value is not checked here.
         */
        @SerializedName("totalcashpoint")
        @Expose
        private String totalCashPoint;

        @SerializedName("totaldealpoint")
        @Expose
        private String totalDealPoint;

        @SerializedName("offers")
        @Expose
        private List<OfferItem> offers = null;

        @SerializedName("totalpoint")
        @Expose
        private String totalPoint;

        @SerializedName("message")
        @Expose
        private String message;

        /**
         * Named differently from its key: returns the "junkmsg" text.
         */
        public String getJunkMessage() {
            return junkMsg;
        }

        public String getChangeLorraRenMsg() {
            return changeLorraRenMsg;
        }

        /**
         * Returns the "validuserblog" value under a different name.
         */
        public String getBlogUrl() {
            return validUserBlog;
        }

        /**
         * Returns the "totalcashpoint" string unparsed.
         */
        public String getCashPoint() {
            return totalCashPoint;
        }

        /**
         * Returns the "totaldealpoint" string unparsed.
         */
        public String getDealPoint() {
            return totalDealPoint;
        }

        public String getTotalPoint() {
            return totalPoint;
        }

        public List<OfferItem> getOffers() {
            return offers;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * One element of the "offers" array. Here isdonate, isvaliduser, isjunk and isinvitevisible
     * are primitive booleans, unlike in OfferResponse.OfferDetail, so an absent key reads as false
     * and their getters never unbox null. isstateavailable, isactive and isparticipatebutton stay
     * Boolean and may be null.
     */
    public class OfferItem {

        @SerializedName("invitebuttontext")
        @Expose
        private String inviteButtonText;

        @SerializedName("redeembuttontext")
        @Expose
        private String redeemButtonText;

        @SerializedName("statisticbuttontext")
        @Expose
        private String statisticButtonText;

        /**
         * An Integer, while the similar "isstateavailable" key below is a Boolean; the two keys
         * are read independently.
         */
        @SerializedName("redeemstateavailable")
        @Expose
        private Integer redeemStateAvailable;

        @SerializedName("invitationmessage")
        @Expose
        private String invitationMessage;

        @SerializedName("type")
        @Expose
        private String type;

        /**
         * Held as a String, while OfferResponse.OfferDetail reads the same key as a Boolean.
         * Gson's string adapter turns a JSON boolean into "true" or "false", so compare the text
         * rather than unbox it.
         */
        @SerializedName("isclaimrequired")
        @Expose
        private String isClaimRequired;

        @SerializedName("message")
        @Expose
        private String message;

        @SerializedName("detailhtml")
        @Expose
        private String detailHtml;

        @SerializedName("offercode")
        @Expose
        private String offerCode;

        @SerializedName("parentcardid")
        @Expose
        private String parentCardId;

        @SerializedName("cardid")
        @Expose
        private String cardId;

        @SerializedName("onclaim")
        @Expose
        private String onClaim;

        @SerializedName("dealthumb")
        @Expose
        private String dealThumb;

        @SerializedName("isdonate")
        @Expose
        private boolean isDonate;

        @SerializedName("isvaliduser")
        @Expose
        private boolean isValidUser;

        @SerializedName("isjunk")
        @Expose
        private boolean isJunk;

        @SerializedName("isinvitevisible")
        @Expose
        private boolean isInviteVisible;

        @SerializedName("footertitle")
        @Expose
        private String footerTitle;

        /**
         * Boolean wrapper, so null means the key was absent; setAvailable() can overwrite it after
         * parsing.
         */
        @SerializedName("isstateavailable")
        @Expose
        private Boolean isStateAvailable;

        @SerializedName("isactive")
        @Expose
        private Boolean isActive;

        @SerializedName("statisticshtml")
        @Expose
        private String statisticsHtml;

        @SerializedName("isparticipatebutton")
        @Expose
        private Boolean isParticipateButton;

        @SerializedName("participationmessage")
        @Expose
        private String participationMessage;

        /**
         * Each of the five sequence numbers is an Integer and is null when its key is missing.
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

        public boolean isInviteVisible() {
            return isInviteVisible;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns the raw string, for example "true", not a boolean.
         */
        public String getIsClaimRequired() {
            return isClaimRequired;
        }

        public String getMessage() {
            return message;
        }

        public String getDetailHtml() {
            return detailHtml;
        }

        public String getOfferCode() {
            return offerCode;
        }

        public String getParentCardId() {
            return parentCardId;
        }

        public String getCardId() {
            return cardId;
        }

        public String getOnClaim() {
            return onClaim;
        }

        public String getDealThumb() {
            return dealThumb;
        }

        public boolean isDonate() {
            return isDonate;
        }

        public boolean isValidUser() {
            return isValidUser;
        }

        public boolean isJunk() {
            return isJunk;
        }

        public String getFooterTitle() {
            return footerTitle;
        }

        /**
         * Returns the wrapper as parsed or as last set by setAvailable(); null is possible.
         */
        public Boolean isStateAvailable() {
            return isStateAvailable;
        }

        /**
         * Replaces the parsed "isstateavailable" value; later isStateAvailable() calls see this
         * value, and passing null makes it read as absent.
         */
        public void setAvailable(Boolean available) {
            isStateAvailable = available;
        }

        public Boolean isActive() {
            return isActive;
        }

        public String getStatisticsHtml() {
            return statisticsHtml;
        }

        public Boolean isParticipateButton() {
            return isParticipateButton;
        }

        /**
         * Overwrites the parsed "isparticipatebutton" flag that isParticipateButton() returns.
         */
        public void setParticipateButton(Boolean participateButton) {
            isParticipateButton = participateButton;
        }

        public String getParticipationMessage() {
            return participationMessage;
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

        public Integer getRedeemStateAvailable() {
            return redeemStateAvailable;
        }

        public String getInvitationMessage() {
            return invitationMessage;
        }
    }

    /**
     * One offer as ActivityNewDealsDetail reads it back from the OfferItem JSON that
     * FragmentMyPoints sends under "pojo": the same keys, read into the detail screen's fields.
     * Button sequences are ints, so a button whose key is missing gets 0 and is left out; the
     * keys OfferItem has no counterpart for (title, subtitle, isshowmore) keep their defaults.
     */
    public static class Deal {
        @SerializedName("offercode")
        @Expose
        private String proschemeCode;
        /**
         * Typed String, so a JSON boolean under "isvaliduser" arrives as the text "true" or
         * "false" through Gson's string adapter, whereas OfferItem reads the same key as a
         * boolean.
         */
        @SerializedName("isvaliduser")
        @Expose
        private String validFlag;
        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("subtitle")
        @Expose
        private String subtitle;
        /**
         * Takes "detailhtml", the same key OfferItem exposes as getDetailHtml(); the field name
         * does not change what is read.
         */
        @SerializedName("detailhtml")
        @Expose
        private String promoUrl;
        @SerializedName("dealthumb")
        @Expose
        private String secondaryUrl;
        @SerializedName("footertitle")
        @Expose
        private String footerText;
        /**
         * Takes the offer's "message" key, which OfferItem returns from getMessage().
         */
        @SerializedName("message")
        @Expose
        private String description;
        @SerializedName("participationmessage")
        @Expose
        private String fourthText;
        /**
         * Reads "isstateavailable" into a primitive, so a missing or false value both give false;
         * the key string, not the field name, decides the mapping.
         */
        @SerializedName("isstateavailable")
        @Expose
        private boolean hideMessage;
        @SerializedName("isdonate")
        @Expose
        private boolean donateEnabled;
        @SerializedName("isactive")
        @Expose
        private boolean showFlag;
        @SerializedName("isinvitevisible")
        @Expose
        private boolean inviteEnabled;
        /**
         * Starts true. Gson builds Deal through its no-argument constructor, so this initializer
         * runs and the value changes only if the JSON carries "isshowmore".
         */
        @SerializedName("isshowmore")
        @Expose
        private boolean showMore = true;
        @SerializedName("statisticshtml")
        @Expose
        private String statisticsHtml;
        @SerializedName("isparticipatebutton")
        @Expose
        private boolean participateOnly;
        @SerializedName("invitationmessage")
        @Expose
        private String tertiaryText;
        /**
         * The five sequence keys land in participateId, donateId, redeemId, inviteId and
         * statisticId, in that order of participate, donate, redeem, invite and statistic.
         */
        @SerializedName("participatebuttonsequence")
        @Expose
        private int participateId;
        @SerializedName("donatebuttonsequence")
        @Expose
        private int donateId;
        @SerializedName("redeembuttonsequence")
        @Expose
        private int redeemId;
        @SerializedName("invitebuttonsequence")
        @Expose
        private int inviteId;
        @SerializedName("statisticbuttonsequence")
        @Expose
        private int statisticId;
        /**
         * Each label key shares its prefix with one sequence key above, for example
         * "participatebuttontext" with "participatebuttonsequence".
         */
        @SerializedName("participatebuttontext")
        @Expose
        private String participateLabel;
        @SerializedName("donatebuttontext")
        @Expose
        private String donateLabel;
        @SerializedName("redeembuttontext")
        @Expose
        private String redeemLabel;
        @SerializedName("invitebuttontext")
        @Expose
        private String inviteLabel;
        @SerializedName("statisticbuttontext")
        @Expose
        private String statisticLabel;

        public String getProschemeCode() {
            return proschemeCode;
        }

        /**
         * Returns the string form of "isvaliduser", such as "true"; compare it with equals rather
         * than treat it as a flag.
         */
        public String getValidFlag() {
            return validFlag;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getPromoUrl() {
            return promoUrl;
        }

        public String getSecondaryUrl() {
            return secondaryUrl;
        }

        public String getFooterText() {
            return footerText;
        }

        public String getDescription() {
            return description;
        }

        public String getFourthText() {
            return fourthText;
        }

        public boolean isHideMessage() {
            return hideMessage;
        }

        public boolean isDonateEnabled() {
            return donateEnabled;
        }

        public boolean isShowFlag() {
            return showFlag;
        }

        public boolean isInviteEnabled() {
            return inviteEnabled;
        }

        public boolean isShowMore() {
            return showMore;
        }

        public String getStatisticsHtml() {
            return statisticsHtml;
        }

        public boolean isParticipateOnly() {
            return participateOnly;
        }

        public String getTertiaryText() {
            return tertiaryText;
        }

        /**
         * Returns 0 when "participatebuttonsequence" was absent; the other sequence getters behave
         * the same for their keys.
         */
        public int getParticipateId() {
            return participateId;
        }

        public int getDonateId() {
            return donateId;
        }

        public int getRedeemId() {
            return redeemId;
        }

        public int getInviteId() {
            return inviteId;
        }

        public int getStatisticId() {
            return statisticId;
        }

        public String getParticipateLabel() {
            return participateLabel;
        }

        public String getDonateLabel() {
            return donateLabel;
        }

        public String getRedeemLabel() {
            return redeemLabel;
        }

        public String getInviteLabel() {
            return inviteLabel;
        }

        public String getStatisticLabel() {
            return statisticLabel;
        }
    }
}
