/*
 * Keeps just a reply's _resultflag string, which stays null if the reply omits that key.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultFlagOnly {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    public String getResultFlag() {
        return resultFlag;
    }
}
