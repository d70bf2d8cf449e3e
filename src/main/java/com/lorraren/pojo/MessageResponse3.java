/*
 * Gson envelope whose messagedata holds only a message string. getMessageData returns null when
 * messagedata is absent, so check it before calling getMessage.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageResponse3 {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private StatusMessageData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public StatusMessageData getMessageData() {
    return messageData;
  }

  public class StatusMessageData {
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
      return message;
    }
  }
}
