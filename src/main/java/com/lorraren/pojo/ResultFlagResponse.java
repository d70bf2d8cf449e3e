/*
 * Parses a reply down to its _resultflag string alone; messagedata, if present, is not mapped.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultFlagResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    public String getResultFlag() {
        return resultFlag;
    }
}
