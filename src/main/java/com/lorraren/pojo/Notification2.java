/*
 * Mutable notification record that Gson can fill from JSON or that code can build through setters.
 * Each string field is preset, isViewed to "false" and the rest to empty, so fields absent from
 * the JSON keep those presets instead of null. A key sent as an explicit JSON null still
 * overwrites the preset with null. Several extra getters read existing fields under other names.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification2 {

  public String getIsViewed() {
    return isViewed;
  }

  /**
   * Stores any string unchecked, so nothing keeps the value to "false" or any other fixed text.
   */
  public void setIsViewed(String isViewed) {
    this.isViewed = isViewed;
  }

  /**
   * A String, not a boolean, so callers compare text rather than test a flag.
   */
  @SerializedName("isViewed")
  @Expose
  private String isViewed = "false";

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public void setPictureUrl(String pictureUrl) {
    this.pictureUrl = pictureUrl;
  }

  @SerializedName("notificationid")
  @Expose
  private String notificationId = "";

  public String getNotificationId() {
    return notificationId;
  }

  public void setNotificationId(String notificationId) {
    this.notificationId = notificationId;
  }

  public String getNotificationType() {
    return notificationType;
  }

  /**
   * Alias of getNotificationType; both read the notificationType key.
   */
  public String getType() {
      return notificationType;
  }

  public void setNotificationType(String notificationType) {
    this.notificationType = notificationType;
  }

  public String getParentCardId() {
    return parentCardId;
  }

  public String getHtmlContent() {
      return parentCardId;
  }

  public void setParentCardId(String parentCardId) {
    this.parentCardId = parentCardId;
  }

  public String getCardId() {
    return cardId;
  }

  public void setCardId(String cardId) {
    this.cardId = cardId;
  }

  public String getCardType() {
    return cardType;
  }

  public String getRequestMessage() {
      return cardType;
  }

  public void setCardType(String cardType) {
    this.cardType = cardType;
  }

  public String getRejectCardId() {
    return rejectCardId;
  }

  public void setRejectCardId(String rejectCardId) {
    this.rejectCardId = rejectCardId;
  }

  public String getRequesterParentCardId() {
    return requesterParentCardId;
  }

  public void setRequesterParentCardId(String requesterParentCardId) {
    this.requesterParentCardId = requesterParentCardId;
  }

  public String getRequestedMyCardId() {
    return requestedMyCardId;
  }

  /**
   * Alias of getRequestedMyCardId, reading the requestedmycardid key.
   */
  public String getRequestedCardId() {
      return requestedMyCardId;
  }

  public void setRequestedMyCardId(String requestedMyCardId) {
    this.requestedMyCardId = requestedMyCardId;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getMemberCardId() {
    return memberCardId;
  }

  public void setMemberCardId(String memberCardId) {
    this.memberCardId = memberCardId;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  @SerializedName("notificationType")
  @Expose
  private String notificationType = "";

  @SerializedName("parentcardid")
  @Expose
  private String parentCardId = "";

  @SerializedName("cardid")
  @Expose
  private String cardId = "";

  @SerializedName("cardtype")
  @Expose
  private String cardType = "";

  @SerializedName("rejectcardid")
  @Expose
  private String rejectCardId = "";

  @SerializedName("requesterparentcarid")
  @Expose
  private String requesterParentCardId = "";

  @SerializedName("requestedmycardid")
  @Expose
  private String requestedMyCardId = "";

  @SerializedName("groupid")
  @Expose
  private String groupId = "";

  @SerializedName("membercardid")
  @Expose
  private String memberCardId = "";

  /**
   * Time is stored as raw text; no parsing or format check happens here.
   */
  @SerializedName("time")
  @Expose
  private String time = "";

  @SerializedName("message")
  @Expose
  private String message = "";

  @SerializedName("pictureurl")
  @Expose
  private String pictureUrl = "";
}
