/*
 * Parses a reply whose messagedata holds a cards array, each element read as the CardSummary type
 * nested in CardListResponse2, next to the _resultflag string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardsResponse2 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CardsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardsData getMessageData() {
        return messageData;
    }

    public class CardsData{

        @SerializedName("cards")
        @Expose
        private List<CardListResponse2.CardSummary> cards;

        /**
         * Returns the stored list itself; it is null when the cards key is absent.
         */
        public List<CardListResponse2.CardSummary> getCards() {
            return cards;
        }
    }
}
