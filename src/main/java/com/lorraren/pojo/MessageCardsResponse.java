/*
 * Maps a "_resultflag" status and a "messagedata" object holding a message and a list of Card
 * objects. getStatus repeats getResultFlag. getPojo and getData both repeat getMessageData, so all
 * three return one shared object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageCardsResponse {
	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	@SerializedName("messagedata")
	@Expose
	private MessageCards messageData;
	
	public String getResultFlag() {
		return resultFlag;
	}

	public String getStatus() {
	    return resultFlag;
	}
	public MessageCards getMessageData() {
		return messageData;
	}

	public MessageCards getPojo() {
	    return messageData;
	}

	public MessageCards getData() {
	    return messageData;
	}

	public class MessageCards {
		@SerializedName("message")
		@Expose
		private String message;
		@SerializedName("cards")
		@Expose
		private List<Card> cards;
		
		public List<Card> getCards() {
			return cards;
		}
		public String getMessage() {
			return message;
		}
	}	
}
