/*
 * Gson target for a reply pairing the "_resultflag" string with a "messagedata" object read into
 * the shared CardsPayload type, whose getCards() yields the card list.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardsResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private CardsPayload messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardsPayload getMessageData() {
        return messageData;
    }

}
