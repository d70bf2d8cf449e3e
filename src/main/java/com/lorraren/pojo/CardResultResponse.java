/*
 * Maps a card result reply: the _resultflag string and a messagedata object with a message and a
 * cardid string, each filled from its matching JSON key.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardResultResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CardResult messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardResult getMessageData() {
        return messageData;
    }

    /**
     * If the reply omits message or cardid, the matching field stays null and so does its getter's
     * result.
     */
    public class CardResult{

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
