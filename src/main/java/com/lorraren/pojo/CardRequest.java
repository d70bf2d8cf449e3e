/*
 * Mutable Gson model of a card request built from three card ids: the parent card, the requested
 * card, and that requested card's own parent card. Each has a getter and a setter and maps to the
 * lowercase keys parentcardid, requestedcardid and requestedcardparentcardid.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardRequest {
  @SerializedName("parentcardid")
  @Expose
  private String parentCardId;
  @SerializedName("requestedcardid")
  @Expose
  private String requestedCardId;
  @SerializedName("requestedcardparentcardid")
  @Expose
  private String requestedCardParentCardId;

  public String getParentCardId() {
    return parentCardId;
  }

  public void setParentCardId(String parentCardId) {
    this.parentCardId = parentCardId;
  }

  public String getRequestedCardId() {
    return requestedCardId;
  }

  public void setRequestedCardId(String requestedCardId) {
    this.requestedCardId = requestedCardId;
  }

  public String getRequestedCardParentCardId() {
    return requestedCardParentCardId;
  }

  public void setRequestedCardParentCardId(String requestedCardParentCardId) {
    this.requestedCardParentCardId = requestedCardParentCardId;
  }
}
