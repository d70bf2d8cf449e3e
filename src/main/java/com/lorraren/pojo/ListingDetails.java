/*
 * Holds one listing entry's title, description, parent card id and enabled flag. The string
 * getters return an empty string instead of null or empty, so callers can use them without null
 * checks. getCardId reads the same value as getTitle, and isSelected reads the same flag as
 * isEnabled.
 */
package com.lorraren.pojo;

import android.text.TextUtils;

public class ListingDetails {

	private String title, description;

	private boolean enabled;

	private String parentCardId;

	public ListingDetails() {
	}

	public String getTitle() {
		// Null and empty both come back as "", so a title that was never set still reads as an
		// empty card id.
		return TextUtils.isEmpty(title) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The title is the member's card id.
	 */
	public String getCardId() {
		return getTitle();
	}

	public String getParentCardId() {
		return TextUtils.isEmpty(parentCardId) ? "" : parentCardId;
	}

	public void setParentCardId(String parentCardId) {
		this.parentCardId = parentCardId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A member is selected when enabled.
	 */
	public boolean isSelected() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return TextUtils.isEmpty(description) ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
