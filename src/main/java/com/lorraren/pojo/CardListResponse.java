package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/*
 * CardListResponse contains a list of card summary pojos
 */
public class CardListResponse {

	// Key that contains all cards
	@SerializedName("messagedata")
	@Expose
	private CardsMessageData messageData;
	
	/**
	 * This class maps no result flag. Gson skips any "_resultflag" key in the reply.
	 */
	public CardsMessageData getMessageData() {
		return messageData;
	}
	
	public class CardsMessageData {
		@SerializedName("cards")
		@Expose
		private List<CardListResponse2.CardSummary> cards = null;

		/**
		 * Null when "cards" is absent, because Gson only replaces the initial null when the key is
		 * present.
		 */
		public List<CardListResponse2.CardSummary> getCards() {
			return cards;
		}
	}
}
