/*
 * Gson target for a paged card reply: "_resultflag" plus a "messagedata" object whose "cards"
 * array becomes a List of Card, read as getMessageData().getCards(); each level is null when its
 * key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardsPageResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private CardsPageData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardsPageData getMessageData() {
        return messageData;
    }

    public class CardsPageData {

        @SerializedName("cards")
        @Expose
        private List<Card> cards = null;

        public List<Card> getCards() {
            return cards;
        }
    }

}
