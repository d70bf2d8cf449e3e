/*
 * Binds a _resultflag string and a messagedata object holding only a message, using its own nested
 * ResultData type. Either part is null when its key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultResponse2 {

  public String getResultFlag() {
    return resultFlag;
  }

  public ResultData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private ResultData messageData;

  public class ResultData {
    public String getMessage() {
      return message;
    }

    @SerializedName("message")
    @Expose
    private String message;

  }
}
