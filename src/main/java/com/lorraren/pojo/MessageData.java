/*
 * Payload of MessageResponse: one message string, null if the key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageData {

  public String getMessage() {
    return message;
  }

  @SerializedName("message")
  @Expose
  private String message;
}
