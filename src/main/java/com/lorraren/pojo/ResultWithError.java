package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * This class is basically a json mapping class.
 * The human readable json string appears as follows
 * 
 * { "_resultflag":"...",
 *   "messagedata":{"message":"..."},
 *   "errorcode":"..."
 * 
 * }
 */
public class ResultWithError {

	/**
	 * Same flag key as the other result classes, with "errorcode" as a sibling of "messagedata".
	 */
	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	@SerializedName("messagedata")
	@Expose
	private ErrorMessageData messageData;
	/**
	 * The error code sits at the top level, not inside messagedata.
	 */
	@SerializedName("errorcode")
	@Expose
	private String errorCode;

	public String getResultFlag() {
		return resultFlag;
	}
	public ErrorMessageData getMessageData() {
		return messageData;
	}
	public String getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Holds only the human-readable error text.
	 */
	public class ErrorMessageData {
		@SerializedName("message")
		@Expose
		private String message;

		public String getMessage() {
			return message;
		}
	}
}
