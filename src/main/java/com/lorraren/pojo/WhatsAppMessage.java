/*
 * Holds the messagedata of a WhatsApp reply: a message, the text under whatsappmessage, an
 * openwhatsapp flag and a PojoConfigurations object.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WhatsAppMessage {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("whatsappmessage")
    @Expose
    private String whatsAppMessage;
    @SerializedName("openwhatsapp")
    @Expose
    private boolean openWhatsApp;
    @SerializedName("configurations")
    @Expose
    private PojoConfigurations configurations;

    public String getMessage() {
        return message;
    }

    public String getWhatsAppMessage() {
        return whatsAppMessage;
    }

    /**
     * Returns the openwhatsapp flag; it is a primitive, so it reads false when the key is missing.
     */
    public boolean isWhatsAppInvite() {
        return openWhatsApp;
    }

    public PojoConfigurations getConfigurations() {
        return configurations;
    }
}
