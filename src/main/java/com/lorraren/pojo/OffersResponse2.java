/*
 * Gson model of an offers list reply. The envelope holds "_resultflag" and an OffersData, whose
 * "offers" array becomes OfferItem entries with a footer title, an active flag, a thumbnail and an
 * offer code. Callers go through getMessageData and getOffers, then read each item.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffersResponse2 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private OffersData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public OffersData getMessageData() {
        return messageData;
    }

    public class OfferItem {

        @SerializedName("footertitle")
        @Expose
        private String footerTitle;
        /**
         * Boxed Boolean, so a missing "isactive" key leaves it null and getIsActive returns null;
         * unboxing that result straight into a boolean would throw NullPointerException.
         */
        @SerializedName("isactive")
        @Expose
        private Boolean isActive;
        @SerializedName("dealthumb")
        @Expose
        private String dealThumb;
        @SerializedName("offercode")
        @Expose
        private String offerCode;

        public String getFooterTitle() {
            return footerTitle;
        }

        public Boolean getIsActive() {
            return isActive;
        }

        public String getDealThumb() {
            return dealThumb;
        }

        public String getOfferCode() {
            return offerCode;
        }
    }

    public class OffersData {
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("offers")
        @Expose
        private List<OfferItem> offers;

        public String getMessage() {
            return message;
        }

        /**
         * Null if the reply had no "offers" array.
         */
        public List<OfferItem> getOffers() {
            return offers;
        }
    }
}
