/*
 * Gson model of a messagedata object with a single message string; unlike the other response
 * classes here, it has no _resultflag field.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageWrapper {
  @SerializedName("messagedata")
  @Expose
  private MessageData messageData;

  public MessageData getMessageData() {
    return messageData;
  }

  public class MessageData {
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
      return message;
    }
  }
}
