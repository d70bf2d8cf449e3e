/*
 * Binds a message and the offerdetails array as OfferScheme items, with no _resultflag envelope.
 * The list is null if offerdetails is missing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OfferListResponse {

  public String getMessage() {
    return message;
  }

  public List<OfferScheme> getOfferDetails() {
    return offerDetails;
  }

  @SerializedName("message")
  @Expose
  private String message;

  @SerializedName("offerdetails")
  @Expose
  private List<OfferScheme> offerDetails;
}
