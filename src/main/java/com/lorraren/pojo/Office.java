/*
 * Binds one office entry of an office list: name, picture URL, employee count, id, email, landline
 * number and a list of AddressInfo objects.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class Office {

  public String getOfficeName() {
    return officeName;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public List<AddressInfo> getAddresses() {
    return addresses;
  }

  /**
   * Boxed Integer, so an absent totalemployee stays null rather than 0.
   */
  public Integer getTotalEmployee() {
    return totalEmployee;
  }

  public String getOfficeId() {
    return officeId;
  }

  public String getEmail() {
    return email;
  }

  public String getLandlineNumber() {
    return landlineNumber;
  }

  @SerializedName("officename")
  @Expose
  private String officeName;

  @SerializedName("pictureurl")
  @Expose
  private String pictureUrl;

  @SerializedName("totalemployee")
  @Expose
  private Integer totalEmployee;

  @SerializedName("officeid")
  @Expose
  private String officeId;

  @SerializedName("email")
  @Expose
  private String email;

  @SerializedName("landlinenumber")
  @Expose
  private String landlineNumber;



  @SerializedName("sociallink")
  @Expose
  private List<Object> socialLinks = null;


  /**
   * The explicit null initializer matches the default, so getAddresses returns null when the
   * address key is missing. The key is singular even though it holds a list.
   */
  @SerializedName("address")
  @Expose
  private List<AddressInfo> addresses = null;
}
