/*
 * Gson envelope for a contact card reply: a result flag and a messagedata object holding two card
 * lists, an app id, a numeric token and a message. The ContactCards key fills the list that both
 * getContactCards and getPersonalCards return, while carddata fills the list from
 * getBusinessCards.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactCardsResponse {
  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;
  @SerializedName("messagedata")
  @Expose
  private ContactCardsData messageData;

  public String getResultFlag() {
    return resultFlag;
  }

  public ContactCardsData getMessageData() {
    return messageData;
  }

  public ContactCardsData getData() {
      return messageData;
  }

  public class ContactCardsData {
    @SerializedName("ContactCards")
    @Expose
    private ArrayList<Card> contactCards;
    @SerializedName("appid")
    @Expose
    private String appId;
    @SerializedName("token")
    @Expose
    private Integer token;
    @SerializedName("carddata")
    @Expose
    private ArrayList<Card> cardData;
    @SerializedName("message")
    @Expose
    private String message;

    public List<Card> getContactCards() {
      return contactCards;
    }

    public List<Card> getPersonalCards() {
        return contactCards;
    }

    public String getAppId() {
      return appId;
    }

    /**
     * The token is a boxed Integer, so it is null rather than 0 when the JSON omits it.
     */
    public Integer getToken() {
      return token;
    }

    public ArrayList<Card> getBusinessCards() {
      return cardData;
    }

    public String getMessage() {
      return message;
    }

  }
}
