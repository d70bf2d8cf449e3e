/*
 * Parses an amount suggestion reply. messagedata holds a message, two string flags and a list of
 * LorraRenAmount entries, each pairing a lorraren value with an amount. The flags and amounts all
 * arrive as strings, not as booleans or numbers.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SuggestedAmountResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private AmountSuggestion messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public AmountSuggestion getMessageData() {
        return messageData;
    }

    /**
     * Returns the same object as getMessageData.
     */
    public AmountSuggestion getData() {
        return messageData;
    }

    public class AmountSuggestion{

        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("isexistingsharkidamount")
        @Expose
        private String isExistingLorraRenAmount;
        @SerializedName("iscustomsharkidamount")
        @Expose
        private String isCustomLorraRenAmount;
        @SerializedName("suggestspecialsharkid")
        @Expose
        private List<LorraRenAmount> suggestSpecialLorraRen;

        /**
         * Returns the list parsed from suggestspecialsharkid, which is null if that key is absent.
         */
        public List<LorraRenAmount> getSuggestions() {
            return suggestSpecialLorraRen;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Returns the string under isexistingsharkidamount, not a boolean, so a caller testing it
         * must compare the string itself.
         */
        public String getKeepAmount() {
            return isExistingLorraRenAmount;
        }

        /**
         * Returns the string under iscustomsharkidamount, held in the field
         * isCustomLorraRenAmount.
         */
        public String getClaimAmount() {
            return isCustomLorraRenAmount;
        }
    }

    public class LorraRenAmount{

        @SerializedName("lorraren")
        @Expose
        private String lorraRen;
        @SerializedName("amount")
        @Expose
        private String amount;

        public String getLorraRen() {
            return lorraRen;
        }

        /**
         * Kept as text, so an amount such as "10.50" must be parsed before any arithmetic.
         */
        public String getAmount() {
            return amount;
        }
    }
}
