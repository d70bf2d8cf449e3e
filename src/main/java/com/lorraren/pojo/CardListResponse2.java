/*
 * Models a list-style API response: the envelope holds a raw _resultflag string and a messagedata
 * object, which wraps a cards array of CardSummary records. CardSummary is flatter than Card:
 * numbers and emails come as single strings, several counters are boxed Integers, and some getters
 * are aliases reading the same field. No field has an initial value, so any absent key leaves null
 * or false. Instances are filled by Gson, and the only setter is setIsMyContact.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListResponse2 {

    /**
     * getCards returns null, not an empty list, when the cards key is missing.
     */
    public class CardsData {

        @Expose
        @SerializedName("cards")
        private List<CardSummary> cards;

        public List<CardSummary> getCards() {
            return cards;
        }
    }

    public class CardSummary {

        /**
         * Bound to the _id key rather than cardid; getId and getCardId both return this same
         * value.
         */
        @Expose
        @SerializedName("_id")
        private String id;

        @Expose
        @SerializedName("parentcardid")
        private String parentCardId;

        @Expose
        @SerializedName("officeid")
        private String officeId;

        @Expose
        @SerializedName("name")
        private String name;

        @Expose
        @SerializedName("middlename")
        private String middleName;

        @Expose
        @SerializedName("lastname")
        private String lastName;

        @Expose
        @SerializedName("salutation")
        private String salutation;

        @Expose
        @SerializedName("companyname")
        private String companyName;

        @Expose
        @SerializedName("pictureurl")
        private String pictureUrl;

        /**
         * Here cardnumbers and cardemails are plain strings, while Card maps the same keys to
         * lists of CardNumber and CardEmail objects.
         */
        @Expose
        @SerializedName("cardnumbers")
        private String cardNumbers;

        @Expose
        @SerializedName("cardemails")
        private String cardEmails;

        /**
         * These counters are boxed Integers, so a missing key leaves null; unboxing one into an
         * int throws NullPointerException, so compare with null first.
         */
        @Expose
        @SerializedName("personalprocess")
        private Integer personalProcess;

        @Expose
        @SerializedName("bizprocess")
        private Integer bizProcess;

        @Expose
        @SerializedName("verifiedbiz")
        private Integer verifiedBiz;

        /**
         * A boxed Integer here, while most other flags in this record are booleans or strings.
         */
        @Expose
        @SerializedName("isfavourite")
        private Integer isFavourite;

        @Expose
        @SerializedName("ismycard")
        private String isMyCard;

        @Expose
        @SerializedName("isadmin")
        private boolean isAdmin;

        @Expose
        @SerializedName("isdeleted")
        private boolean isDeleted;

        @Expose
        @SerializedName("ishistory")
        private boolean isHistory;

        /**
         * Lowercase ismycontact, whereas Card reads isMyContact; Gson's key matching is
         * case-sensitive.
         */
        @Expose
        @SerializedName("ismycontact")
        private String isMyContact;

        @Expose
        @SerializedName("isjunk")
        private boolean isJunk;

        @Expose
        @SerializedName("lastactiveon")
        private String lastActiveOn;

        @Expose
        @SerializedName("callingnumber")
        private String callingNumber;

        @Expose
        @SerializedName("commonfriends")
        private Integer commonFriends;

        @Expose
        @SerializedName("isdisplayjunk")
        private boolean isDisplayJunk;

        public String getId() {
            return id;
        }

        /**
         * Alias of getId: both return the _id value.
         */
        public String getCardId() {
            return id;
        }

        public String getParentCardId() {
            return parentCardId;
        }

        public String getOfficeId() {
            return officeId;
        }

        public boolean isAdmin() {
            return isAdmin;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public String getName() {
            return name;
        }

        /**
         * Alias of getName, returning the same name field.
         */
        public String getFirstName() {
            return name;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getSalutation() {
            return salutation;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getCardNumbers() {
            return cardNumbers;
        }

        /**
         * Alias of getCardNumbers, returning the same string.
         */
        public String getNumber() {
            return cardNumbers;
        }

        public String getCardEmails() {
            return cardEmails;
        }

        public Integer getPersonalProcess() {
            return personalProcess;
        }

        public Integer getBizProcess() {
            return bizProcess;
        }

        public Integer getVerifiedBiz() {
            return verifiedBiz;
        }

        public String getIsMyCard() {
            return isMyCard;
        }

        public String getIsMyContact() {
            return isMyContact;
        }

        public void setIsMyContact(String isMyContact) {
            this.isMyContact = isMyContact;
        }

        public Integer getIsFavourite() {
            return isFavourite;
        }

        public boolean isJunk() {
            return isJunk;
        }

        public String getLastActiveOn() {
            return lastActiveOn;
        }

        public String getCallingNumber() {
            return callingNumber;
        }

        public Integer getCommonFriends() {
            return commonFriends;
        }

        public boolean isDisplayJunk() {
            return isDisplayJunk;
        }

        public boolean isHistory() {
            return isHistory;
        }

    }

    /**
     * Kept as the raw string from the response; this class does not interpret it.
     */
    @Expose
    @SerializedName("_resultflag")
    private String resultFlag;

    @Expose
    @SerializedName("messagedata")
    private CardsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardsData getMessageData() {
        return messageData;
    }
}
