/*
 * Reads only the _resultflag string from a reply; every other key is ignored during parsing.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultFlagHolder {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    public String getResultFlag() {
        return resultFlag;
    }
}
