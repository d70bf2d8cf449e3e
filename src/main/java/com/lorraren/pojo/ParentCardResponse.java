/*
 * Gson envelope whose messagedata holds a commonfriends array of CardLinkData entries, each
 * pairing a parent card id with one string value. getData and getMessageData return the same
 * wrapper; only CardLinkData has setters, and both of its fields start null.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParentCardResponse {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private CommonFriendsWrapper messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public CommonFriendsWrapper getMessageData() {
    return messageData;
  }

  public CommonFriendsWrapper getData() {
      return messageData;
  }

  public class CardLinkData {
    @SerializedName("parentcardid")
    @Expose
    private String parentCardId = null;
    /**
     * Gson matches keys literally, so this field is filled only when the JSON key is spelled
     * commonfrineds exactly. Here the value is a single string, not a list.
     */
    @SerializedName("commonfrineds")
    @Expose
    private String commonFriends = null;

    public String getParentCardId() {
      return parentCardId;
    }

    public void setParentCardId(String parentCardId) {
      this.parentCardId = parentCardId;
    }

    public String getCommonFriends() {
      return commonFriends;
    }

    public void setCommonFriends(String commonFriends) {
      this.commonFriends = commonFriends;
    }
  }

  public class CommonFriendsWrapper {
    @SerializedName("commonfriends")
    @Expose
    private List<CardLinkData> commonFriends;

    public List<CardLinkData> getCommonFriends() {
      return commonFriends;
    }
  }
}
