/*
 * Binds a reply listing OTP options: _resultflag plus messagedata with a message and an opts
 * array. Each option pairs an otpagainst value with its own otpid.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OtpResponse3 {

  public String getResultFlag() {
    return resultFlag;
  }

  public OtpData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private OtpData messageData;

  public class OtpData {
    /**
     * Returns the opts list as bound, null when the key is missing.
     */
    public List<OtpOption> getOpts() {
      return opts;
    }

    public String getMessage() {
      return message;
    }

    @SerializedName("opts")
    @Expose
    private List<OtpOption> opts;

    @SerializedName("message")
    @Expose
    private String message;
  }

  public class OtpOption {

    public String getOtpAgainst() {
      return otpAgainst;
    }

    /**
     * Returns otpAgainst, the same value as getOtpAgainst.
     */
    public String getValue() {
        return otpAgainst;
    }

    public String getOtpId() {
      return otpId;
    }

    @SerializedName("otpagainst")
    @Expose
    private String otpAgainst;

    @SerializedName("otpid")
    @Expose
    private String otpId;

  }
}
