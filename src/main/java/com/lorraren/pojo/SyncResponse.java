/*
 * Maps the sync response envelope: a raw _resultflag string and a messagedata object that Gson
 * fills as a SyncData. SyncData gathers what a sync returns, from full Card records under mycards
 * to favourites, follower and following links, share records, block lists and notifications, plus
 * a message, invitation text and tags. Only getters are offered, so the object reads back just
 * what Gson parsed. No field has an initializer, so every getter returns null for a key the
 * response omits.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncResponse {

    @Expose
    @SerializedName("_resultflag")
    private String resultFlag;

    /**
     * Null when the response carries no messagedata, so callers must check it before reaching into
     * SyncData.
     */
    @Expose
    @SerializedName("messagedata")
    private SyncData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public SyncData getMessageData() {
        return messageData;
    }

    public class SyncData {

        @Expose
        @SerializedName("message")
        private String message;

        @Expose
        @SerializedName("mycards")
        private List<Card> myCards;

        @Expose
        @SerializedName("favourite")
        private List<FavouriteCard> favourites;

        @Expose
        @SerializedName("followers")
        private List<Follower> followers;

        @Expose
        @SerializedName("followings")
        private List<Following> followings;

        @Expose
        @SerializedName("cardshared")
        private List<CardShare> cardShared;

        @Expose
        @SerializedName("cardsharerequest")
        private List<CardRequest> cardShareRequests;

        @Expose
        @SerializedName("blocklist")
        private List<BlockedCard> blockList;

        @Expose
        @SerializedName("displaynotification")
        private List<Notification> displayNotifications;

        @Expose
        @SerializedName("invitationmessage")
        private String invitationMessage;

        /**
         * The JSON key and the field name differ; the value stays a raw string, and its getter
         * below returns a String despite its is prefix.
         */
        @Expose
        @SerializedName("isalreadysharkidclaimed")
        private String isAlreadyLorraRenClaimed;

        @Expose
        @SerializedName("tags")
        private List<String> tags;

        @Expose
        @SerializedName("nativefavourite")
        private List<ContactEntry> nativeFavourites;

        /**
         * Reuses CardListResponse2.CardSummary, so these blocked entries come in the flat summary
         * form, with numbers and emails as single strings, not as full Card objects.
         */
        @Expose
        @SerializedName("blocklistnotincontact")
        private List<CardListResponse2.CardSummary> blockListNotInContact;

        @Expose
        @SerializedName("nativeblocklist")
        private List<String> nativeBlockList;

        public List<String> getTags() {
            return tags;
        }

        public String getMessage() {
            return message;
        }

        public List<Card> getMyCards() {
            return myCards;
        }

        public List<FavouriteCard> getFavourites() {
            return favourites;
        }

        public List<Follower> getFollowers() {
            return followers;
        }

        public List<Following> getFollowings() {
            return followings;
        }

        public List<CardRequest> getCardShareRequests() {
            return cardShareRequests;
        }

        public List<CardShare> getCardShared() {
            return cardShared;
        }

        public List<BlockedCard> getBlockList() {
            return blockList;
        }

        public List<Notification> getDisplayNotifications() {
            return displayNotifications;
        }

        public String getInvitationMessage() {
            return invitationMessage;
        }

        public String isAlreadyLorraRenClaimed() {
            return isAlreadyLorraRenClaimed;
        }

        public List<ContactEntry> getNativeFavourites() {
            return nativeFavourites;
        }

        public List<CardListResponse2.CardSummary> getBlockListNotInContact() {
            return blockListNotInContact;
        }

        public List<String> getNativeBlockList() {
            return nativeBlockList;
        }

    }

}
