package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a portfolio upload: the token of the stored file, or a message when it failed.
 */
public class AuthResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private UploadData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public UploadData getMessageData() {
        return messageData;
    }

    public class UploadData {

        @SerializedName("uploadedimage")
        @Expose
        private String uploadedImage;
        @SerializedName("message")
        @Expose
        private String message;

        public String getUploadedImage() {
            return uploadedImage;
        }

        public String getMessage() {
            return message;
        }
    }
}
