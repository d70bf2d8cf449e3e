/*
 * Binds a _resultflag string and a messagedata object whose only content is a message. It has the
 * same JSON shape as MessageResponse but its own nested payload type.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageOnlyResponse2 {

  public String getResultFlag() {
    return resultFlag;
  }

  public MessageOnlyData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private MessageOnlyData messageData;

  public class MessageOnlyData {

    public String getMessage() {
      return message;
    }

    @SerializedName("message")
    @Expose
    private String message;
  }
}
