/*
 * Gson model whose backgrounds key maps to a list of strings; the list is null when the key is
 * absent.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BackgroundsData {
    @SerializedName("backgrounds")
    @Expose
    private List<String> backgrounds;

    public List<String> getBackgrounds() {
        return backgrounds;
    }
}
