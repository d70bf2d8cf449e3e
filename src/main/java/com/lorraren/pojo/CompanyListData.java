/*
 * Gson payload of a company list reply: a message string and the companylist array, which
 * getCompanies returns as CompanyInfo objects, or null when the key is absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanyListData {
  @SerializedName("message")
  @Expose
  private String message;
  @SerializedName("companylist")
  @Expose
  private List<CompanyInfo> companyList;

  public String getMessage() {
    return message;
  }

  public List<CompanyInfo> getCompanies() {
    return companyList;
  }
}
