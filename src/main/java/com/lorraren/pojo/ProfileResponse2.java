/*
 * Gson envelope for a profile reply: a result flag and a ProfileData payload with name parts,
 * picture URL, an app id and numeric token, a message, and allow flags for push notifications,
 * sound and people-you-may-know suggestions. ProfileData has getters only, so its values come
 * solely from parsed JSON.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileResponse2 {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private ProfileData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public ProfileData getMessageData() {
    return messageData;
  }

  public class ProfileData {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("lastname")
    @Expose
    private String lastName;
    @SerializedName("middlename")
    @Expose
    private String middleName;
    @SerializedName("salutation")
    @Expose
    private String salutation;
    @SerializedName("pictureurl")
    @Expose
    private String pictureUrl;
    @SerializedName("lorraren")
    @Expose
    private String lorraRen;
    /**
     * This flag and the three allow flags below are primitive booleans, so a missing key reads as
     * false, the same as an explicit false.
     */
    @SerializedName("appalreadyexists")
    @Expose
    private boolean appAlreadyExists;
    @SerializedName("appid")
    @Expose
    private String appId;
    /**
     * token is a primitive int, so a missing key yields 0, whereas ContactCardsData keeps its
     * token as a nullable Integer.
     */
    @SerializedName("token")
    @Expose
    private int token;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("pushnotificationallow")
    @Expose
    private boolean pushNotificationAllowed;
    @SerializedName("soundallow")
    @Expose
    private boolean soundAllowed;
    /**
     * The set time is kept as raw text; nothing here parses it into a date or a number.
     */
    @SerializedName("notificationtokensettime")
    @Expose
    private String notificationTokenSetTime;
    @SerializedName("peopleyoumayknowallow")
    @Expose
    private boolean peopleYouMayKnowAllowed;

    public String getName() {
      return name;
    }

    public String getLastName() {
      return lastName;
    }

    public String getMiddleName() {
      return middleName;
    }

    public String getSalutation() {
      return salutation;
    }

    public String getPictureUrl() {
      return pictureUrl;
    }

    public String getLorraRen() {
      return lorraRen;
    }

    public boolean isAppAlreadyExists() {
      return appAlreadyExists;
    }

    public String getAppId() {
      return appId;
    }

    public int getToken() {
      return token;
    }

    public String getMessage() {
      return message;
    }

    public boolean isPushNotificationAllowed() {
      return pushNotificationAllowed;
    }

    public boolean isSoundAllowed() {
      return soundAllowed;
    }

    public String getNotificationTokenSetTime() {
      return notificationTokenSetTime;
    }

    public boolean isPeopleYouMayKnowAllowed() {
      return peopleYouMayKnowAllowed;
    }
  }
}
