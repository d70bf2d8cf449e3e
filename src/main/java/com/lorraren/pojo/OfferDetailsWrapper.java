/*
 * Payload holding one OfferScheme under "offerdetails"; getOfferDetails and getActiveOffer both
 * return that same object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfferDetailsWrapper {
    @SerializedName("offerdetails")
    @Expose
    private OfferScheme offerDetails;

    public OfferScheme getOfferDetails() {
        return offerDetails;
    }

    public OfferScheme getActiveOffer() {
        return offerDetails;
    }
}
