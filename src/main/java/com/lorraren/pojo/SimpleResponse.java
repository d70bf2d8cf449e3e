/*
 * Binds only the _resultflag string of a reply; Gson skips any other keys in the JSON.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SimpleResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
}
