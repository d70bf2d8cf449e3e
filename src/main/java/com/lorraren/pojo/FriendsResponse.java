/*
 * Maps a friends response with a "_resultflag" status and a "messagedata" object. That object
 * holds a "friends" list of FriendInfo rows, a "tagcards" list of ContactDetails and a
 * "totalfriend" count. The getters do not match the key names: getContacts reads "tagcards" and
 * getMoreFriendsCount reads "totalfriend". getData and getMessageData return the same object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendsResponse {

	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	@SerializedName("messagedata")
	@Expose
	private FriendsTagData messageData;

	public String getResultFlag() {
		return resultFlag;
	}
	public FriendsTagData getMessageData() {
		return messageData;
	}

	public FriendsTagData getData() {
	    return messageData;
	}

	public class FriendsTagData {
		@SerializedName("friends")
		@Expose
		private List<FriendInfo> friends;
		@SerializedName("tagcards")
		@Expose
		private List<ContactDetails> tagCards;
		@SerializedName("totalfriend")
		@Expose
		private int totalFriend;
		
		/**
		 * Returns the raw "totalfriend" value. No comparison with the size of the friends list is
		 * made here.
		 */
		public int getMoreFriendsCount() {
			return totalFriend;
		}
		public List<FriendInfo> getFriends() {
			return friends;
		}
		public List<ContactDetails> getContacts() {
			return tagCards;
		}
	}

	/**
	 * A summary row for a friend, identified by lorraren.
	 */
	public class FriendInfo {
		@SerializedName("name")
		@Expose
		private String name;
		@SerializedName("pictureurl")
		@Expose
		private String pictureUrl;
		@SerializedName("lorraren")
		@Expose
		private String lorraRen;
		@SerializedName("city")
		@Expose
		private String city;

		public String getName() {
			return name;
		}
		public String getPictureUrl() {
			return pictureUrl;
		}
		public String getLorraRen() {
			return lorraRen;
		}
		public String getCity() {
			return city;
		}
	}

	public class ContactDetails {
		@SerializedName("salutation")
		@Expose
		private String salutation;
		@SerializedName("name")
		@Expose
		private String name;
		@SerializedName("lastname")
		@Expose
		private String lastName;
		@SerializedName("middlename")
		@Expose
		private String middleName;
		/**
		 * The tag strings under the "hastags" key. Null when the key is absent.
		 */
		@SerializedName("hastags")
		@Expose
		private List<String> hasTags;
		@SerializedName("pictureurl")
		@Expose
		private String pictureUrl;
		
		public String getSalutation() {
			return salutation;
		}
		public String getName() {
			return name;
		}
		public String getLastName() {
			return lastName;
		}
		public String getMiddleName() {
			return middleName;
		}
		public List<String> getHasTags() {
			return hasTags;
		}
		public String getPictureUrl() {
			return pictureUrl;
		}
	}
}
