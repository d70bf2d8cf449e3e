/*
 * Gson target for a mutual-friends reply. "messagedata" holds a "numbers" array, and each element
 * is read into a MutualFriend that pairs a number string with a count. Callers go
 * getMessageData().getNumbers() and then read each entry's two getters.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MutualFriendsResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;

    @SerializedName("messagedata")
    @Expose
    private MutualFriendsData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public MutualFriendsData getMessageData() {
        return messageData;
    }

    public class MutualFriendsData {

        @SerializedName("numbers")
        @Expose
        private List<MutualFriend> numbers = null;

        public List<MutualFriend> getNumbers() {
            return numbers;
        }
    }

    public class MutualFriend {

        @SerializedName("number")
        @Expose
        private String number;

        /**
         * Gson matches this key string exactly as written, so it must keep the spelling the reply
         * uses or the count is not read.
         */
        @SerializedName("mutualfrineds")
        @Expose
        private Integer mutualFriends;

        public String getNumber() {
            return number;
        }

        public Integer getMutualFriends() {
            return mutualFriends;
        }

    }
}
