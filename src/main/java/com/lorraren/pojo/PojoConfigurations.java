/*
 * Gson model of a configuration response: a result flag plus a messagedata object with a screen
 * sequence, per-screen titles with help content, sample cards and the inviting profile. Every
 * field is read from the JSON key named in its @SerializedName and also carries @Expose, so it is
 * read whether or not Gson is limited to exposed fields. Keys missing from the JSON leave their
 * fields null. The nested types are inner classes, so each instance holds a reference to an
 * enclosing PojoConfigurations, and all of them implement Serializable.
 */
package com.lorraren.pojo;

import java.io.Serializable;
import java.util.List;

public class PojoConfigurations implements Serializable {

    /**
     * The flag is kept as the raw string from "_resultflag" and is never parsed here; it is null
     * when the key is absent.
     */
    @com.google.gson.annotations.SerializedName("_resultflag")
    @com.google.gson.annotations.Expose
    private String resultFlag;
    @com.google.gson.annotations.SerializedName("messagedata")
    @com.google.gson.annotations.Expose
    private MessageData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    /**
     * This is a second accessor for the same messageData object that getMessageData returns.
     */
    public MessageData getData() {
        return messageData;
    }

    /**
     * Carries the four payload parts of the response; any part whose key is missing stays null
     * rather than an empty list.
     */
    public class MessageData implements Serializable {

        @com.google.gson.annotations.SerializedName("screensequence")
        @com.google.gson.annotations.Expose
        private List<Integer> screenSequence;
        @com.google.gson.annotations.SerializedName("screensdetails")
        @com.google.gson.annotations.Expose
        private List<ConfigItem> screensDetails;
        /**
         * Each sample card is a full CardData with names, contacts, addresses and emergency
         * details.
         */
        @com.google.gson.annotations.SerializedName("samplecards")
        @com.google.gson.annotations.Expose
        private List<CardData> sampleCards;
        /**
         * The "inviteby" object, when present, is a single ProfileInfo rather than a list.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("inviteby")
        private ProfileInfo inviteBy;

        public List<CardData> getSampleCards() {
            return sampleCards;
        }

        public ProfileInfo getInviteBy() {
            return inviteBy;
        }

        public List<Integer> getScreenSequence() {
            return screenSequence;
        }

        public List<ConfigItem> getScreensDetails() {
            return screensDetails;
        }

    }

    /**
     * A name, a picture URL and hashtags for one profile, read from "name", "pictureurl" and
     * "hashtags".
     */
    public class ProfileInfo implements Serializable {

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("name")
        private String name;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("pictureurl")
        private String pictureUrl;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("hashtags")
        private List<String> hashTags;

        public String getName() {
            return name;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public List<String> getHashTags() {
            return hashTags;
        }
    }


    /**
     * One entry of screensdetails, with a title, a description and an optional nested HelpContent.
     */
    public class ConfigItem implements Serializable {

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("title")
        private String title;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("description")
        private String description;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("helpcontent")
        private HelpContent helpContent;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public HelpContent getHelpContent() {
            return helpContent;
        }
    }


    /**
     * A title and details text pair, read from "title" and "details".
     */
    public class HelpContent implements Serializable {

        @com.google.gson.annotations.SerializedName("title")
        @com.google.gson.annotations.Expose
        private String title;
        @com.google.gson.annotations.SerializedName("details")
        @com.google.gson.annotations.Expose
        private String details;

        public String getTitle() {
            return title;
        }

        public String getDetails() {
            return details;
        }

    }

    /**
     * A typed number entry that CardData uses for its "cardnumbers" list, so one card can carry
     * several numbers, each tagged with a type.
     */
    public class CustomField implements Serializable {

        @com.google.gson.annotations.SerializedName("type")
        @com.google.gson.annotations.Expose
        private String type;
        @com.google.gson.annotations.SerializedName("number")
        @com.google.gson.annotations.Expose
        private String number;

        public String getNumber() {
            return number;
        }

        public String getType() {
            return type;
        }

    }

    /**
     * A typed email entry that CardData uses for its "cardemails" list.
     */
    public class ContactField implements Serializable {

        @com.google.gson.annotations.SerializedName("type")
        @com.google.gson.annotations.Expose
        private String type;
        @com.google.gson.annotations.SerializedName("email")
        @com.google.gson.annotations.Expose
        private String email;

        public String getEmail() {
            return email;
        }

        public String getType() {
            return type;
        }

    }

    /**
     * A typed address entry that CardData uses for its "address" list, so one card can carry
     * several addresses.
     */
    public class AddressField implements Serializable {

        @com.google.gson.annotations.SerializedName("type")
        @com.google.gson.annotations.Expose
        private String type;
        @com.google.gson.annotations.SerializedName("buildingnamenumber")
        @com.google.gson.annotations.Expose
        private String buildingNameNumber;
        @com.google.gson.annotations.SerializedName("city")
        @com.google.gson.annotations.Expose
        private String city;
        @com.google.gson.annotations.SerializedName("state")
        @com.google.gson.annotations.Expose
        private String state;
        @com.google.gson.annotations.SerializedName("country")
        @com.google.gson.annotations.Expose
        private String country;

        public String getBuildingNameNumber() {
            return buildingNameNumber;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * One card as the server sends it. Most fields are plain strings, and four of them are lists
     * of nested entries.
     */
    public class CardData implements Serializable {

        @com.google.gson.annotations.SerializedName("middlename")
        @com.google.gson.annotations.Expose
        private String middleName;
        @com.google.gson.annotations.SerializedName("lastname")
        @com.google.gson.annotations.Expose
        private String lastName;
        @com.google.gson.annotations.SerializedName("salutation")
        @com.google.gson.annotations.Expose
        private String salutation;
        @com.google.gson.annotations.SerializedName("cardtype")
        @com.google.gson.annotations.Expose
        private String cardType;
        @com.google.gson.annotations.SerializedName("name")
        @com.google.gson.annotations.Expose
        private String name;
        /**
         * Read from the JSON key "lorraren".
         */
        @com.google.gson.annotations.SerializedName("lorraren")
        @com.google.gson.annotations.Expose
        private String lorraRen;
        /**
         * Boxed Boolean, so a missing key gives null, which is distinct from false. Unboxing
         * getVisibility() into a boolean when it is null throws NullPointerException.
         */
        @com.google.gson.annotations.SerializedName("visibility")
        @com.google.gson.annotations.Expose
        private Boolean visibility;
        @com.google.gson.annotations.SerializedName("pictureurl")
        @com.google.gson.annotations.Expose
        private String pictureUrl;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("companyname")
        private String companyName;
        /**
         * Kept as the raw string from "updateddate"; no date parsing happens here. birthDate below
         * is handled the same way.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("updateddate")
        private String updatedDate;
        /**
         * Read from the JSON key "hastags".
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("hastags")
        private List<String> hasTags;
        /**
         * Each element is a CustomField with a type and a number.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("cardnumbers")
        private List<CustomField> cardNumbers;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("birthdate")
        private String birthDate;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("bloodgroup")
        private String bloodGroup;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("emergencyno")
        private String emergencyNo;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("emergencyname")
        private String emergencyName;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("designation")
        private String designation;
        /**
         * Each element is an AddressField; the JSON key is "address" even though the value is a
         * list.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("address")
        private List<AddressField> address;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("cardemails")
        private List<ContactField> cardEmails;


        public String getName() {
            return name;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getSalutation() {
            return salutation;
        }

        public String getCardType() {
            return cardType;
        }

        public String getLorraRen() {
            return lorraRen;
        }

        public Boolean getVisibility() {
            return visibility;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getUpdatedDate() {
            return updatedDate;
        }

        public List<String> getHasTags() {
            return hasTags;
        }

        public List<CustomField> getCardNumbers() {
            return cardNumbers;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getBloodGroup() {
            return bloodGroup;
        }

        public String getEmergencyNo() {
            return emergencyNo;
        }

        public String getEmergencyName() {
            return emergencyName;
        }

        public String getDesignation() {
            return designation;
        }

        public List<AddressField> getAddress() {
            return address;
        }

        public List<ContactField> getCardEmails() {
            return cardEmails;
        }
    }

}
