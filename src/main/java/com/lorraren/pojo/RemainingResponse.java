/*
 * Binds a reply reporting a remaining count: _resultflag plus messagedata with remainingcount and
 * a message.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemainingResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public RemainingData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private RemainingData messageData;

  public class RemainingData {
    public int getRemainingCount() {
      return remainingCount;
    }

    public String getMessage() {
      return message;
    }

    /**
     * An int, so if remainingcount is missing the count reads as 0, the same as a real zero.
     */
    @SerializedName("remainingcount")
    @Expose
    private int remainingCount;

    @SerializedName("message")
    @Expose
    private String message;

  }
}
