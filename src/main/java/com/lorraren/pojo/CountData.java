/*
 * Binds the payload of a count reply: integer counts, a scheme's code, name and id, a string
 * out-of count and three status flags. CountResponse wraps it under messagedata.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CountData {

  /**
   * Returns the totalcount key. Getter names here differ from the field names, so search by JSON
   * key when tracing a value.
   */
  public int getTotalReferredCount() {
    return totalCount;
  }

  public String getMessage() {
    return message;
  }

  public int getJunkReferredCount() {
    return junkCardCount;
  }

  public int getDeletedAccountReferredCount() {
    return deletedCount;
  }

  /**
   * The outoff value is kept as a string, not an int, so any numeric use needs parsing by the
   * caller.
   */
  public String getOutOfCount() {
    return outOff;
  }

  public String getSchemeCode() {
    return schemeCode;
  }

  public String getSchemeName() {
    return schemeName;
  }

  public String getSchemeId() {
    return schemeId;
  }

  public boolean isAchivementDone() {
    return isAchivementDone;
  }

  public boolean isPaymentDone() {
    return isPaymentDone;
  }

  public boolean isRedeemOfferEnabled() {
    return isRedeemOfferEnabled;
  }

  /**
   * The int counts default to 0 when their keys are missing, so a real 0 cannot be told apart from
   * an absent key.
   */
  @SerializedName("totalcount")
  @Expose
  private int totalCount;

  @SerializedName("message")
  @Expose
  private String message;

  @SerializedName("junkcardcount")
  @Expose
  private int junkCardCount;

  @SerializedName("deletedcount")
  @Expose
  private int deletedCount;

  @SerializedName("outoff")
  @Expose
  private String outOff;

  @SerializedName("schemecode")
  @Expose
  private String schemeCode;

  @SerializedName("schemename")
  @Expose
  private String schemeName;

  @SerializedName("schemeid")
  @Expose
  private String schemeId;

  /**
   * The booleans default to false when absent, and isAchivementDone reads the achivementdone key.
   */
  @SerializedName("achivementdone")
  @Expose
  private boolean isAchivementDone;

  @SerializedName("paymentdone")
  @Expose
  private boolean isPaymentDone;

  @SerializedName("isredeemofferenabled")
  @Expose
  private boolean isRedeemOfferEnabled;
}
