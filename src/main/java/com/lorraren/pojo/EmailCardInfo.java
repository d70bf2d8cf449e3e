/*
 * Gson mapping of the email settings for one card: a type, the "emails" text, primary and verified
 * flags, and the card id.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailCardInfo {
	@SerializedName("type")
	@Expose
	private String cardType;
	@SerializedName("emails")
	@Expose
	private String emails;
	@SerializedName("isprimary")
	@Expose
	private boolean isPrimary;
	@SerializedName("isverified")
	@Expose
	private boolean isVerified;
	@SerializedName("cardid")
	@Expose
	private String cardId;
	
	public String getEmails() {
		return emails;
	}
	public void setEmails(String emails) {
		this.emails = emails;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public boolean isPrimary() {
		return isPrimary;
	}
	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}
	public boolean isVerified() {
		return isVerified;
	}
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
	/**
	 * The card id can be set but has no getter in this class. Gson still writes it under "cardid"
	 * when serializing.
	 */
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	
	
}
