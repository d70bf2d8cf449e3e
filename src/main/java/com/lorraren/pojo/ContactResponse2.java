/*
 * Gson envelope for a common-friends reply: a result flag and a messagedata object whose
 * commonfriends array is parsed into ContactCardData entries. Each entry carries card ids, name
 * parts, company, picture URL, friend and contact string lists, email objects, and junk and user
 * flags. getData and getMessageData return the same payload, and CommonFriendsListData exposes its
 * list through both getCommonFriends and getContacts.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactResponse2 {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private CommonFriendsListData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public CommonFriendsListData getMessageData() {
    return messageData;
  }

  public CommonFriendsListData getData() {
      return messageData;
  }

  /**
   * Non-static inner class holding one email string; it is the element type of cardEmails.
   */
  public class EmailData {
    @SerializedName("email")
    @Expose
    private String email;

    public String getEmail() {
      return email;
    }
  }

  /**
   * Declared static, unlike the other nested classes here, so it can be created without a
   * ContactResponse2 instance; it models one entry of the commonfriends array.
   */
  public static class ContactCardData {
    @SerializedName("number")
    @Expose
    private String number;
    /**
     * friends, contacts and cardEmails start as null and stay null when the JSON omits them.
     */
    @SerializedName("friends")
    @Expose
    private List<String> friends = null;
    @SerializedName("contacts")
    @Expose
    private List<String> contacts = null;
    @SerializedName("totalfriends")
    @Expose
    private String totalFriends;
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("parentcardid")
    @Expose
    private String parentCardId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("middlename")
    @Expose
    private String middleName;
    @SerializedName("lastname")
    @Expose
    private String lastName;
    @SerializedName("salutation")
    @Expose
    private String salutation;
    @SerializedName("companyname")
    @Expose
    private String companyName;
    @SerializedName("pictureurl")
    @Expose
    private String pictureUrl;

    @SerializedName("cardemails")
    @Expose
    private List<EmailData> cardEmails = null;

    /**
     * junk is a boxed Boolean, so getJunk returns null when isjunk is missing, and unboxing that
     * null into a boolean throws NullPointerException; displayJunk and lorraRenUser are primitives
     * that default to false.
     */
    @SerializedName("isjunk")
    @Expose
    private Boolean junk;

    @SerializedName("isdisplayjunk")
    @Expose
    private boolean displayJunk;

    @SerializedName("issharkiduser")
    @Expose
    private boolean lorraRenUser;

    public String getNumber() {
      return number;
    }

    public List<String> getFriends() {
      return friends;
    }

    public List<String> getContacts() {
      return contacts;
    }

    public String getTotalFriends() {
      return totalFriends;
    }

    public String getId() {
      return id;
    }

    public String getParentCardId() {
      return parentCardId;
    }

    public String getName() {
      return name;
    }

    public String getMiddleName() {
      return middleName;
    }

    public String getLastName() {
      return lastName;
    }

    public String getSalutation() {
      return salutation;
    }

    public String getCompanyName() {
      return companyName;
    }

    public String getPictureUrl() {
      return pictureUrl;
    }

    public List<EmailData> getCardEmails() {
      return cardEmails;
    }

    public Boolean getJunk() {
      return junk;
    }

    public boolean isLorraRenUser() {
      return lorraRenUser;
    }

    /**
     * displayName and prefixText start as empty strings, so unlike the other text fields they are
     * not null when the JSON leaves them out.
     */
    @SerializedName("displayname")
    @Expose
    private String displayName = "";

    public String getDisplayName() {
      return displayName;
    }

    public boolean isDisplayJunk() {
      return displayJunk;
    }

    @SerializedName("prefixtext")
    @Expose
    private String prefixText = "";

    public String getPrefixText() {
      return prefixText;
    }
  }

  public class CommonFriendsListData {
    @SerializedName("commonfriends")
    @Expose
    private List<ContactCardData> commonFriends;
    @SerializedName("message")
    @Expose
    private String message;

    public List<ContactCardData> getCommonFriends() {
      return commonFriends;
    }

    /**
     * Returns the same commonFriends list as getCommonFriends.
     */
    public List<ContactCardData> getContacts() {
        return commonFriends;
    }

    public String getMessage() {
      return message;
    }
  }
}
