/*
 * Binds a bare JSON object with one message string, not wrapped in a result envelope.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBody {

  public String getMessage() {
    return message;
  }

  @SerializedName("message")
  @Expose
  private String message;

}
