/*
 * Parses a card list reply. The _resultflag string comes with a messagedata object that holds a
 * message and a carddata array of Card entries.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListResponse5 {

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

    public class CardListData{

        @SerializedName("carddata")
        @Expose
        private List<Card> cardData;
        @SerializedName("message")
        @Expose
        private String message;

        /**
         * Returns the stored carddata list directly, so a caller that changes it changes this
         * object; it is null if the reply leaves out carddata.
         */
        public List<Card> getCards() {
            return cardData;
        }

        public String getMessage() {
            return message;
        }
    }
}
