/*
 * Gson envelope for a common-friends reply in which messagedata holds a message and a
 * commonfriends array. Each array item is a FriendsContactsData with two string lists, friends and
 * contacts, both null when their keys are absent. Unlike ContactResponse2, the items here carry
 * only these two lists, not full card entries.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendsResponse2 {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private CommonFriendsData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public CommonFriendsData getMessageData() {
    return messageData;
  }

  public class FriendsContactsData {
    @SerializedName("friends")
    @Expose
    private List<String> friends;
    @SerializedName("contacts")
    @Expose
    private List<String> contacts;

    public List<String> getFriends() {
      return friends;
    }

    public List<String> getContacts() {
      return contacts;
    }
  }

  public class CommonFriendsData {
    @SerializedName("commonfriends")
    @Expose
    private List<FriendsContactsData> commonFriends;
    @SerializedName("message")
    @Expose
    private String message;

    public List<FriendsContactsData> getCommonFriends() {
      return commonFriends;
    }

    public String getMessage() {
      return message;
    }
  }
}
