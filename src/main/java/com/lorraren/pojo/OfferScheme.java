/*
 * Binds one offer scheme from a list reply: identifiers, an HTML summary, card ids, a level and
 * deal count, and flags for acceptance, claiming, payment, counting and rating. The three
 * request-state fields are boxed Boolean while the rest are primitives, so only those three can
 * tell a missing key (null) from false.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfferScheme {

  @SerializedName("schemename")
  @Expose
  private String schemeName;

  public int getDealCount() {
    return dealCount;
  }

  @SerializedName("schemecode")
  @Expose
  private String schemeCode;

  public String getSchemeName() {
    return schemeName;
  }

  public String getSchemeCode() {
    return schemeCode;
  }

  public String getSchemeId() {
    return schemeId;
  }

  /**
   * Returns the boxed value. Unboxing it in an if or a boolean assignment throws
   * NullPointerException when isaccepted was absent.
   */
  public Boolean getIsAccepted() {
    return isAccepted;
  }

  public Boolean getIsRejected() {
    return isRejected;
  }

  public Boolean getIsRequested() {
    return isRequested;
  }

  public String getOfferSummaryHtml() {
    return offerSummaryHtml;
  }

  /**
   * Alias of getOfferSummaryHtml, returning the same offersummaryhtml string.
   */
  public String getSummaryHtml() {
      return offerSummaryHtml;
  }

  public boolean isAcceptanceRequired() {
    return isAcceptanceRequired;
  }

  public boolean isPaymentDone() {
    return paymentDone;
  }

  /**
   * Level and dealcount are ints that read 0 when absent, so 0 also means the key was not sent.
   */
  public int getLevel() {
    return level;
  }

  public boolean isClaimRequired() {
    return isClaimRequired;
  }

  public boolean isAutoClaim() {
    return isAutoClaim;
  }

  public String getParentCardId() {
    return parentCardId;
  }

  public String getCardId() {
    return cardId;
  }

  public boolean isCounterNeeded() {
    return isCounterNeeded;
  }

  public boolean isRatingRequired() {
    return isRatingRequired;
  }

  @SerializedName("schemeid")
  @Expose
  private String schemeId;
  @SerializedName("isaccepted")
  @Expose
  private Boolean isAccepted;
  @SerializedName("isrejected")
  @Expose
  private Boolean isRejected;
  @SerializedName("isrequested")
  @Expose
  private Boolean isRequested;

  @SerializedName("offersummaryhtml")
  @Expose
  private String offerSummaryHtml;

  @SerializedName("isacceptancerequired")
  @Expose
  private boolean isAcceptanceRequired;

  /**
   * This field lacks the is prefix the other flags use, but isPaymentDone still reads it from the
   * paymentdone key.
   */
  @SerializedName("paymentdone")
  @Expose
  private boolean paymentDone;

  @SerializedName("level")
  @Expose
  private int level;

  @SerializedName("isclaimrequired")
  @Expose
  private boolean isClaimRequired;

  @SerializedName("isautoclaim")
  @Expose
  private boolean isAutoClaim;

  @SerializedName("parentcardid")
  @Expose
  private String parentCardId;

  @SerializedName("cardid")
  @Expose
  private String cardId;

  @SerializedName("iscounterneeded")
  @Expose
  private boolean isCounterNeeded;

  @SerializedName("isratingrequired")
  @Expose
  private boolean isRatingRequired;

  @SerializedName("dealcount")
  @Expose
  private int dealCount;
}
