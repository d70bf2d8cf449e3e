/*
 * Parses a reply whose messagedata holds a list of phone number strings, alongside the _resultflag
 * string. getData and getMessageData return the same object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhoneNumbersResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private PhoneNumbers messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public PhoneNumbers getMessageData() {
        return messageData;
    }

    public PhoneNumbers getData() {
        return messageData;
    }

    public class PhoneNumbers{

        @SerializedName("number")
        @Expose
        private List<String> number;

        /**
         * Returns the list stored under the JSON key number, which is null when that key is
         * missing.
         */
        public List<String> getNumbers() {
            return number;
        }
    }
}
