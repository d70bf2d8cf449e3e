/*
 * Parses a reply that lists sync results. messagedata holds a data array of SyncItem entries, each
 * giving a primarykey, an id and an issyncinbackend flag.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncResponse2 {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private SyncData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    /**
     * Returns the same _resultflag string as getResultFlag.
     */
    public String getStatus() {
        return resultFlag;
    }

    public SyncData getMessageData() {
        return messageData;
    }

    public class SyncData{

        @SerializedName("data")
        @Expose
        private List<SyncItem> data;

        public List<SyncItem> getData() {
            return data;
        }

        /**
         * Returns the same list as getData.
         */
        public List<SyncItem> getItems() {
            return data;
        }
    }

    public class SyncItem{

        @SerializedName("primarykey")
        @Expose
        private String primaryKey;
        @SerializedName("id")
        @Expose
        private String id;
        /**
         * A boxed Boolean, so a missing issyncinbackend key leaves null, and unboxing that null
         * would throw NullPointerException.
         */
        @SerializedName("issyncinbackend")
        @Expose
        private Boolean syncInBackend;

        public String getPrimaryKey() {
            return primaryKey;
        }

        public String getId() {
            return id;
        }

        public Boolean getSyncInBackend() {
            return syncInBackend;
        }
    }
}
