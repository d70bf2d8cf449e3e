/*
 * Gson target for a reply with a "_resultflag" string and a "messagedata" object holding a "cards"
 * array of Card records.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardsListingResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private CardsListingData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    /**
     * Returns the same "_resultflag" value as getResultFlag(); both getters read one field.
     */
    public String getStatus() {
        return resultFlag;
    }

    public CardsListingData getMessageData() {
        return messageData;
    }

    public class CardsListingData {

        @SerializedName("cards")
        @Expose
        private List<Card> cards = null;

        public List<Card> getCards() {
            return cards;
        }

    }
}
