/*
 * Reads a reply whose messagedata holds a message and a carddata object, which in turn holds a
 * list of tag strings; no _resultflag field is kept.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagsResponse2 {

    @SerializedName("messagedata")
    @Expose
    private CardPayload messageData;

    public CardPayload getMessageData() {
        return messageData;
    }

    public class CardPayload{

        @SerializedName("carddata")
        @Expose
        private TagList cardData;
        @SerializedName("message")
        @Expose
        private String message;

        /**
         * Returns the carddata object. A caller reaches the tags through
         * getMessageData().getTagData().getTags(), and any step in that chain may return null.
         */
        public TagList getTagData() {
            return cardData;
        }

        public String getMessage() {
            return message;
        }
    }

    public class TagList{

        @SerializedName("tags")
        @Expose
        private List<String> tags;

        public List<String> getTags() {
            return tags;
        }
    }
}
