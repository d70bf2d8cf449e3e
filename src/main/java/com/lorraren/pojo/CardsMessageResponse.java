/*
 * Maps a response whose card list sits two levels deep, at "messagedata", then "cards", then
 * "cards" again. Reading it takes getMessageData().getCards().getCards(), and any level is null
 * when its key is missing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardsMessageResponse {
	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	@SerializedName("messagedata")
	@Expose
	private CardsContainer messageData;

	public String getResultFlag() {
		return resultFlag;
	}

	public CardsContainer getMessageData() {
		return messageData;
	}

	public class CardListData {
		@SerializedName("cards")
		@Expose
		private List<Card> cards;

		public List<Card> getCards() {
			return cards;
		}
	}

	/**
	 * Wraps the outer "cards" key, whose value is an object rather than the list itself.
	 */
	public class CardsContainer {
		@SerializedName("cards")
		@Expose
		private CardListData cards;

		public CardListData getCards() {
			return cards;
		}
	}
}
