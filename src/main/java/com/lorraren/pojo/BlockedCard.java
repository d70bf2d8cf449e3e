/*
 * Gson mapping for a single "blockcardid" value, readable only through its getter.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BlockedCard {

	@SerializedName("blockcardid")
	@Expose
	private String blockCardId;

	public String getBlockCardId() {
		return blockCardId;
	}
}
