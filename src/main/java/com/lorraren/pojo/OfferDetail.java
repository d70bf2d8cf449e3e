/*
 * Binds the payload of an offer-detail reply: a message, an HTML fragment, a quiz link and two
 * flags. OfferDetailResponse wraps it.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfferDetail {

  public String getMessage() {
    return message;
  }

  @SerializedName("message")
  @Expose
  private String message;

  public String getOfferDetailHtml() {
    return offerDetailHtml;
  }

  public boolean isAutoApproval() {
    return isAutoApproval;
  }

  public String getQuizLink() {
    return quizLink;
  }

  public boolean isButtonVisible() {
    return isButtonVisible;
  }

  @SerializedName("offerdetailhtml")
  @Expose
  private String offerDetailHtml;

  /**
   * Primitive booleans, so isautoapproval and isbuttonvisible read as false when the reply omits
   * them.
   */
  @SerializedName("isautoapproval")
  @Expose
  private boolean isAutoApproval;

  @SerializedName("quizlink")
  @Expose
  private String quizLink;


  @SerializedName("isbuttonvisible")
  @Expose
  private boolean isButtonVisible;
}
