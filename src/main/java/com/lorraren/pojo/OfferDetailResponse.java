/*
 * Envelope of _resultflag plus an OfferDetail under messagedata. getData and getMessageData return
 * the same object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfferDetailResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public OfferDetail getMessageData() {
    return messageData;
  }

  /**
   * Same reference as getMessageData, and null when messagedata is absent.
   */
  public OfferDetail getData() {
      return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private OfferDetail messageData;
}
