/*
 * Binds a card operation reply: _resultflag plus messagedata with a message, the card id and its
 * parent card id, all kept as strings.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public CardData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private CardData messageData;

  /**
   * Each id is null when the reply omits its key, so callers should check before comparing.
   */
  public class CardData {

    public String getMessage() {
      return message;
    }

    public String getCardId() {
      return cardId;
    }

    public String getParentCardId() {
      return parentCardId;
    }

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("cardid")
    @Expose
    private String cardId;

    @SerializedName("parentcardid")
    @Expose
    private String parentCardId;
  }
}
