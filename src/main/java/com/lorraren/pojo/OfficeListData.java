/*
 * Payload of OfficeResponse: a message and the officelist array bound to Office objects, null if
 * that key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OfficeListData {

  public String getMessage() {
    return message;
  }

  public List<Office> getOfficeList() {
    return officeList;
  }

  @SerializedName("message")
  @Expose
  private String message;

  @SerializedName("officelist")
  @Expose
  private List<Office> officeList;
}
