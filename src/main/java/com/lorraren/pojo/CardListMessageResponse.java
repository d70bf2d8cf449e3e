/*
 * Parses a card list reply. Besides _resultflag, messagedata holds a message and a carddata array,
 * and Gson turns each element of that array into a Card.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListMessageResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CardListMessage messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardListMessage getMessageData() {
        return messageData;
    }

    public class CardListMessage{

        @SerializedName("carddata")
        @Expose
        private List<Card> cardData;
        @SerializedName("message")
        @Expose
        private String message;

        /**
         * Returns the list under the carddata key itself, not a copy: null when the key is absent,
         * and an empty list when the reply sends an empty array.
         */
        public List<Card> getCards() {
            return cardData;
        }

        public String getMessage() {
            return message;
        }
    }
}
