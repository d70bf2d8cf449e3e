/*
 * Binds a rewards history reply: _resultflag plus messagedata with a message and a rewardpoints
 * list. Each entry holds a creation date, awarded points, a display name and a type, all as
 * strings.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class RewardsResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public RewardsData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private RewardsData messageData;

  public class RewardsData {

    public String getMessage() {
      return message;
    }

    /**
     * Null, not empty, if rewardpoints is missing.
     */
    public List<RewardPoint> getRewardPoints() {
      return rewardPoints;
    }

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("rewardpoints")
    @Expose
    private List<RewardPoint> rewardPoints;
  }

  public class RewardPoint {

    public String getCreatedDate() {
      return createdDate;
    }

    /**
     * Points arrive as a string, so any total needs the caller to parse each value.
     */
    public String getRewardedPoint() {
      return rewardedPoint;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getType() {
      return type;
    }

    /**
     * The created date is raw text; no date parsing happens here.
     */
    @SerializedName("createddate")
    @Expose
    private String createdDate;

    @SerializedName("rewardedpoint")
    @Expose
    private String rewardedPoint;

    @SerializedName("displayname")
    @Expose
    private String displayName;

    @SerializedName("type")
    @Expose
    private String type;
  }
}
