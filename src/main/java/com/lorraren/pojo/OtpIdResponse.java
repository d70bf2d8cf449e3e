/*
 * Binds the reply that issues an OTP id: _resultflag and messagedata holding the otpid and a
 * message.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtpIdResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public OtpIdData getMessageData() {
    return messageData;
  }

  /**
   * Returns the same OtpIdData as getMessageData.
   */
  public OtpIdData getData() {
      return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private OtpIdData messageData;

  /**
   * The OTP id is kept as an opaque string and stays null if its key is missing.
   */
  public class OtpIdData {

    public String getOtpId() {
      return otpId;
    }

    public String getMessage() {
      return message;
    }

    @SerializedName("otpid")
    @Expose
    private String otpId;

    @SerializedName("message")
    @Expose
    private String message;
  }
}
