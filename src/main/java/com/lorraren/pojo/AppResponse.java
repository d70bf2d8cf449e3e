/*
 * Holds an app-related JSON reply as Gson binds it: a _resultflag string beside a nested AppData
 * payload carrying a message, an OTP id, name parts and whether the app already exists. Getters
 * only read, so values come solely from deserialization.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public AppData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private AppData messageData;

  public class AppData {

    public boolean isAppAlreadyExists() {
      return appAlreadyExists;
    }

    public String getMessage() {
      return message;
    }

    public String getOtpId() {
      return otpId;
    }

    public String getLorraRen() {
      return lorraRen;
    }

    public String getName() {
      return name;
    }

    public String getMiddleName() {
      return middleName;
    }

    public String getLastName() {
      return lastName;
    }

    /**
     * Primitive boolean, so a reply without the appalreadyexists key reads as false rather than
     * null.
     */
    @SerializedName("appalreadyexists")
    @Expose
    private boolean appAlreadyExists;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("otpid")
    @Expose
    private String otpId;

    @SerializedName("lorraren")
    @Expose
    private String lorraRen;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("middlename")
    @Expose
    private String middleName;

    @SerializedName("lastname")
    @Expose
    private String lastName;
  }
}
