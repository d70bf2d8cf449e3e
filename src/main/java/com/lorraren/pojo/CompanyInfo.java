/*
 * Gson model of one company entry in a company list: id, picture URL, company name and total
 * employee count. Every value, the count included, is read as a string, and only Gson sets them,
 * since the class has getters only.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanyInfo {
  @SerializedName("_id")
  @Expose
  private String id;
  @SerializedName("pictureurl")
  @Expose
  private String pictureUrl;
  @SerializedName("companyname")
  @Expose
  private String companyName;
  @SerializedName("totalemployee")
  @Expose
  private String totalEmployee;
  @SerializedName("sociallink")
  @Expose
  private List<Object> socialLink = null;

  public String getId() {
    return id;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public String getCompanyName() {
    return companyName;
  }

  public String getTotalEmployee() {
    return totalEmployee;
  }
}
