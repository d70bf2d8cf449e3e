/*
 * Maps a result with a "_resultflag" status and a "messagedata" object holding a message and a
 * "cardid". getData and getMessageData return the same nested object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardIdResponse {

	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	@SerializedName("messagedata")
	@Expose
	private CardIdMessage messageData;

	public String getResultFlag() {
		return resultFlag;
	}

	public CardIdMessage getMessageData() {
		return messageData;
	}

	public CardIdMessage getData() {
	    return messageData;
	}

	public class CardIdMessage {
		@SerializedName("message")
		@Expose
		private String message;
		/**
		 * Null if the response omits the "cardid" key.
		 */
		@SerializedName("cardid")
		@Expose
		private String cardId;
		public String getMessage() {
			return message;
		}
		public String getCardId() {
			return cardId;
		}
	}
}
