/*
 * Binds a token reply: _resultflag plus messagedata holding a message, an app id and a token
 * string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public TokenData getMessageData() {
    return messageData;
  }

  /**
   * Same object as getMessageData, and null when messagedata is absent.
   */
  public TokenData getData() {
      return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private TokenData messageData;


  public class TokenData {

    public String getMessage() {
      return message;
    }

    public String getAppId() {
      return appId;
    }

    public String getToken() {
      return token;
    }

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("appid")
    @Expose
    private String appId;

    /**
     * The token and app id are opaque strings, null if their keys are missing.
     */
    @SerializedName("token")
    @Expose
    private String token;
  }

}
