/*
 * Gson envelope for a picture reply: a result flag and messagedata holding one pictureurl string,
 * reached as getMessageData().getPictureUrl() after checking messageData for null.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PictureResponse {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private PictureData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public PictureData getMessageData() {
    return messageData;
  }

  public class PictureData {
    @SerializedName("pictureurl")
    @Expose
    private String pictureUrl;

    public String getPictureUrl() {
      return pictureUrl;
    }
  }
}
