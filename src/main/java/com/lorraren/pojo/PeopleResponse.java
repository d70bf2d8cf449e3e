/*
 * Binds a people-you-may-know reply: _resultflag and messagedata holding a message plus a list of
 * PersonSuggestion entries with names, company, picture, city, hashtags and a common-friends
 * count. PersonSuggestion overrides equals so that an entry can be matched against either another
 * suggestion or a bare parent card id string.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class PeopleResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public PeopleData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private PeopleData messageData;

  public class PeopleData {
    public List<PersonSuggestion> getPeopleYouMayKnow() {
      return peopleYouMayKnow;
    }

    public String getMessage() {
      return message;
    }

    @SerializedName("peopleyoumayknow")
    @Expose
    private List<PersonSuggestion> peopleYouMayKnow;

    @SerializedName("message")
    @Expose
    private String message;
  }

  public class PersonSuggestion {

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

    public List<String> getHashTags() {
      return hashTags;
    }

    public int getCommonFriends() {
      return commonFriends;
    }

    public String getCity() {
      return city;
    }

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

    /**
     * Read from the hastags key. Gson matches the JSON key, not the field name.
     */
    @SerializedName("hastags")
    @Expose
    private List<String> hashTags;

    /**
     * An int, so a missing commonfriends reads as 0.
     */
    @SerializedName("commonfriends")
    @Expose
    private int commonFriends;

    @SerializedName("city")
    @Expose
    private String city;

    /** A suggestion also equals a String holding its parent card id (case-insensitive). */
    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      // Any other type is unequal. A String is compared case-insensitively with getParentCardId,
      // so "Ab12" equals a suggestion whose parentCardId is "aB12". parentCardId must be non-null
      // here because equalsIgnoreCase is called on it.
      if (!(obj instanceof String || obj instanceof PersonSuggestion)) {
        return false;
      } else if (obj instanceof String) {
        return getParentCardId().equalsIgnoreCase((String) obj);
      }
      // Another PersonSuggestion falls back to Object identity, so two suggestions with the same
      // parent card id are still unequal unless they are the same instance.
      return super.equals(obj);
    }
  }
}
