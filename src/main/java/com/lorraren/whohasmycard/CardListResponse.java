/*
 * Gson model of a card-list reply: a result flag, plus message data holding a text message and a
 * list of ContactCard entries. Each field is filled from the JSON key named in its SerializedName
 * annotation. Keys missing from the reply leave strings and lists null and isDisplayJunk false.
 * Only getters are exposed, so values are set only through deserialisation.
 */
package com.lorraren.whohasmycard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListResponse {
    /**
     * Kept as the raw string from "_resultflag"; it is not parsed into a boolean or number here.
     */
    @SerializedName("_resultflag")
    private String resultFlag;

    @SerializedName("messagedata")
    private CardListData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardListData getMessageData() {
        return messageData;
    }

    public static class CardListData {
        @SerializedName("message")
        private String message;

        @SerializedName("cards")
        private List<ContactCard> cards;

        public String getMessage() {
            return message;
        }

        public List<ContactCard> getCards() {
            return cards;
        }
    }

    /**
     * One card entry. Every field except isDisplayJunk stays a string, dates included, so any
     * parsing is left to callers.
     */
    public static class ContactCard {
        @SerializedName("parentcardid")
        private String parentCardId;

        @SerializedName("name")
        private String name;

        @SerializedName("middlename")
        private String middleName;

        @SerializedName("lastname")
        private String lastName;

        @SerializedName("salutation")
        private String salutation;

        @SerializedName("pictureurl")
        private String pictureUrl;

        @SerializedName("createddate")
        private String createdDate;

        @SerializedName("lastactiveon")
        private String lastActiveOn;

        @SerializedName("suffix")
        private String suffix;

        /**
         * Bound as a boolean, and false when the key is absent.
         */
        @SerializedName("isdisplayjunk")
        private boolean isDisplayJunk;

        @SerializedName("number")
        private String number;

        @SerializedName("email")
        private String email;


        public String getParentCardId() {
            return parentCardId;
        }

        public String getName() {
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

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getLastActiveOn() {
            return lastActiveOn;
        }

        public String getSuffix() {
            return suffix;
        }

        public boolean isDisplayJunk() {
            return isDisplayJunk;
        }

        public String getNumber() {
            return number;
        }

        public String getEmail() {
            return email;
        }
    }
}
