/*
 * Mutable Gson model of a card share built from three card ids: the parent card, the shared card,
 * and the shared card's own parent card. Each maps to the lowercase keys parentcardid,
 * sharedcardid and sharedcardparentcardid.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardShare {
  @SerializedName("parentcardid")
  @Expose
  private String parentCardId;
  @SerializedName("sharedcardid")
  @Expose
  private String sharedCardId;
  @SerializedName("sharedcardparentcardid")
  @Expose
  private String sharedCardParentCardId;

  public String getParentCardId() {
    return parentCardId;
  }

  public void setParentCardId(String parentCardId) {
    this.parentCardId = parentCardId;
  }

  public String getSharedCardId() {
    return sharedCardId;
  }

  public void setSharedCardId(String sharedCardId) {
    this.sharedCardId = sharedCardId;
  }

  public String getSharedCardParentCardId() {
    return sharedCardParentCardId;
  }

  public void setSharedCardParentCardId(String sharedCardParentCardId) {
    this.sharedCardParentCardId = sharedCardParentCardId;
  }
}
