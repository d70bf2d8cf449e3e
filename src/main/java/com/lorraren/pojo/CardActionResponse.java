/*
 * Carries a card action reply: the _resultflag string, plus a messagedata object holding a message
 * and the affected card's id.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardActionResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CardActionResult messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardActionResult getMessageData() {
        return messageData;
    }

    /**
     * Both fields are plain strings, and cardId stays null when the reply omits cardid, so a
     * caller needs to check for null before using it.
     */
    public class CardActionResult{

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
