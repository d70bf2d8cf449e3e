/*
 * Gson target for a reply whose "messagedata" holds a "cards" array read into
 * CardListResponse2.CardSummary objects instead of Card. getMessageData().getCards() returns them,
 * or null when a key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NestedCardsResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private NestedCardsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public NestedCardsData getMessageData() {
        return messageData;
    }

    public class NestedCardsData {

        @SerializedName("cards")
        @Expose
        private List<CardListResponse2.CardSummary> cards = null;

        public List<CardListResponse2.CardSummary> getCards() {
            return cards;
        }

    }

}
