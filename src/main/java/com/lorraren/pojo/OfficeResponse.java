/*
 * Envelope for an office-list reply: _resultflag beside an OfficeListData payload read from
 * messagedata.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfficeResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  /**
   * Null when the reply carries no messagedata object.
   */
  public OfficeListData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private OfficeListData messageData;
}
