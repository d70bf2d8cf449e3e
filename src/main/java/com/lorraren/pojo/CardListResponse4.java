/*
 * Gson model for the "messagedata" object of a card list reply: a message string plus the list of
 * CardListResponse2.CardSummary entries read from "cards", null when that key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListResponse4 {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("cards")
    @Expose
    private List<CardListResponse2.CardSummary> cards;

    public String getMessage() {
        return message;
    }

    public List<CardListResponse2.CardSummary> getCards() {
        return cards;
    }
}
