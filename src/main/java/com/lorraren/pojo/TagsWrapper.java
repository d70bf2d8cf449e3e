/*
 * Lighter model that reads only the "tags" list inside "messagedata"; Gson ignores "_resultflag"
 * and the other keys that TagsResponse parses.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagsWrapper {

    @SerializedName("messagedata")
    @Expose
    private TagsContainer messageData;

    public TagsContainer getMessageData() {
        return messageData;
    }

    public class TagsContainer {
        @SerializedName("tags")
        @Expose
        private List<String> tags;

        public List<String> getTags() {
            return tags;
        }
    }
}
