/*
 * Maps one favourite entry to its single favouritecardid string, readable through the getter only.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavouriteCard {

    @Expose
    @SerializedName("favouritecardid")
    private String favouriteCardId;

    public String getFavouriteCardId() {
        return favouriteCardId;
    }
}
