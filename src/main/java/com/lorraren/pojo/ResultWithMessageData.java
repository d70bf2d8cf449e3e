package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * This class is basically a json mapping class.
 * The human readable json string appears as follows
 * 
 * { "_resultflag":"...",
 *   "messagedata":{"message":"...","groupid":"..."}
 * 
 * }
 */
public class ResultWithMessageData {
	/**
	 * The result flag is kept as the raw String sent, not as a boolean.
	 */
	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	/**
	 * Stays null when the JSON has no "messagedata" object.
	 */
	@SerializedName("messagedata")
	@Expose
	private GroupMessageData messageData;

	public String getResultFlag() {
		return resultFlag;
	}

	public GroupMessageData getMessageData() {
		return messageData;
	}

	/**
	 * Carries the reply text and the id of the group it refers to.
	 */
	public class GroupMessageData {
		@SerializedName("message")
		@Expose
		private String message;
		@SerializedName("groupid")
		@Expose
		private String groupId;
		
		public String getMessage() {
			return message;
		}
		public String getGroupId() {
			return groupId;
		}
	}
}
