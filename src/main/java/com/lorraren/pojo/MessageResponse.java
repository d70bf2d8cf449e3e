/*
 * Envelope pairing the _resultflag string with a MessageData payload. Either getter returns null
 * if its key is missing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public MessageData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private MessageData messageData;
}
