/*
 * Gson envelope whose messagedata carries one ispublic flag. The primitive boolean reads false
 * when the key is missing, so a missing key and an explicit false look the same.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PublicResponse {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private PublicData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public PublicData getMessageData() {
    return messageData;
  }

  public class PublicData {
    @SerializedName("ispublic")
    @Expose
    private boolean isPublic;

    public boolean isPublic() {
      return isPublic;
    }
  }
}
