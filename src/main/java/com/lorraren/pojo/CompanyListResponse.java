/*
 * Gson envelope for a company list reply, pairing the _resultflag string with a messagedata object
 * parsed into CompanyListData.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompanyListResponse {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private CompanyListData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public CompanyListData getMessageData() {
    return messageData;
  }
}
