/*
 * Gson target for a reply whose "messagedata" holds two arrays, "cards" of Card and "distances" of
 * NearFieldData, both returned as ArrayList rather than List.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CardsDistanceResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private CardsDistanceData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CardsDistanceData getMessageData() {
        return messageData;
    }

    public class CardsDistanceData {

        @SerializedName("cards")
        @Expose
        private ArrayList<Card> cards;

        /**
         * Nothing here ties this list's length or order to cards; any pairing by index rests on
         * the reply itself.
         */
        @SerializedName("distances")
        @Expose
        private ArrayList<NearFieldData> distances;

        public ArrayList<Card> getCards() {
            return cards;
        }

        public ArrayList<NearFieldData> getDistances() {
            return distances;
        }
    }
}
