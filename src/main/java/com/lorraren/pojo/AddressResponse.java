/*
 * Maps a response with a "_resultflag" status string and a list of AddressInfo rows under
 * "messagedata.data". Each row carries pincode, area, city and state.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressResponse {

	@SerializedName("_resultflag")
	@Expose
	private String resultFlag;
	@SerializedName("messagedata")
	@Expose
	private AddressListData messageData;
	
	public String getResultFlag() {
		return resultFlag;
	}
	public AddressListData getMessageData() {
		return messageData;
	}

	/**
	 * Returns the same object as getMessageData.
	 */
	public AddressListData getData() {
	    return messageData;
	}

	public class AddressListData {
		@SerializedName("data")
		@Expose
		private List<AddressInfo> data = null;
		
		public List<AddressInfo> getAddresses() {
			return data;
		}
	}

	public class AddressInfo {
		@SerializedName("pincode")
		@Expose
		private String pincode;
		@SerializedName("area")
		@Expose
		private String area;
		@SerializedName("city")
		@Expose
		private String city;
		@SerializedName("state")
		@Expose
		private String state;
		public String getPincode() {
			return pincode;
		}
		public String getArea() {
			return area;
		}
		public String getCity() {
			return city;
		}
		public String getState() {
			return state;
		}
	}
}
