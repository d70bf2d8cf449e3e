/*
 * Carries a reply with the _resultflag string and a messagedata object holding a message and a
 * card id, each filled from the JSON key named in its annotation.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardIdResponse2 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CardIdResult messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardIdResult getMessageData() {
        return messageData;
    }

    /**
     * Both values are strings taken as sent; if the message or cardid key is missing, its getter
     * returns null.
     */
    public class CardIdResult{

        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("cardid")
        @Expose
        private String cardId;

        public String getMessage() {
            return message;
        }

        public String getCardId() {
            return cardId;
        }
    }
}
