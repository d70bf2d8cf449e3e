/*
 * Gson model that reads only the _resultflag string from a reply; Gson skips any other keys by
 * default.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse2 {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  public String getResultFlag() {
    return resultFlag;
  }

}
