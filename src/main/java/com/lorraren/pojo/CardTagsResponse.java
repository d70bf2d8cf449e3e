package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/*
 * This class is basically a json mapping class.
 * The human readable json string appears as follows
 * 
 * { "messagedata":{"cards":[{"cardid":"...","tags":[...]}]}
 * 
 * }
 */
public class CardTagsResponse {
	@SerializedName("messagedata")
	@Expose
	private CardsData messageData;
	
	public CardsData getMessageData() {
		return messageData;
	}
	
	public class CardsData {
		@SerializedName("cards")
		@Expose
		private List<CardTags> cards = null;

		/**
		 * Null when "cards" is missing from messagedata.
		 */
		public List<CardTags> getCards() {
			return cards;
		}
	}

	/**
	 * Pairs one card id with that card's tag strings. For example {"cardid":"7","tags":["work"]}.
	 */
	public class CardTags {
		@SerializedName("cardid")
		@Expose
		private String cardId;
		@SerializedName("tags")
		@Expose
		private List<String> tags;
		
		public String getCardId() {
			return cardId;
		}
		public List<String> getTags() {
			return tags;
		}
		
	}
}
