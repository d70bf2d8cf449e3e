/*
 * Gson target for a reply whose "messagedata" object carries a "cards" array of Card records.
 * Callers read getMessageData().getCards(), and either step yields null when its key is missing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListResponse3 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private CardListData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardListData getMessageData() {
        return messageData;
    }

    public class CardListData {

        @SerializedName("cards")
        @Expose
        private List<Card> cards = null;

        public List<Card> getCards() {
            return cards;
        }

    }

}
