package com.lorraren.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * Response holding a result flag and a MessageData payload. No field here has a setter or an
 * initial value, so every getter in this file may return null.
 */
public class PojoConfigurations implements Serializable {

    @com.google.gson.a.c(a = "_resultflag")
    @com.google.gson.a.a
    private String resultFlag;
    @com.google.gson.a.c(a = "messagedata")
    @com.google.gson.a.a
    private MessageData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    /**
     * Non-static inner class, like every nested class here: each instance holds a reference to an
     * enclosing PojoConfigurations and cannot be built without one.
     */
    public class MessageData {

        /**
         * Nothing here ties screenSequence to screensDetails; their lengths and orders are never
         * checked against each other.
         */
        @com.google.gson.a.c(a = "screensequence")
        @com.google.gson.a.a
        private List<Integer> screenSequence;
        @com.google.gson.a.c(a = "screensdetails")
        @com.google.gson.a.a
        private List<ConfigItem> screensDetails;
        @com.google.gson.a.c(a = "samplecards")
        @com.google.gson.a.a
        private List<CardData> sampleCards;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "inviteby")
        private ProfileInfo inviteBy;

        /**
         * List getters return the stored list itself, not a copy, so any change a caller makes is
         * seen by every other holder of this object.
         */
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
     * Reached only through inviteBy in this file. Its hashTags list may be null as well as empty.
     */
    public class ProfileInfo {

        @com.google.gson.a.a
        @com.google.gson.a.c(a = "name")
        private String name;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "pictureurl")
        private String pictureUrl;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "hashtags")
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


    public class ConfigItem {

        @com.google.gson.a.a
        @com.google.gson.a.c(a = "title")
        private String title;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "description")
        private String description;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "helpcontent")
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


    public class HelpContent {

        @com.google.gson.a.c(a = "title")
        @com.google.gson.a.a
        private String title;
        @com.google.gson.a.c(a = "details")
        @com.google.gson.a.a
        private String details;

        public String getTitle() {
            return title;
        }

        public String getDetails() {
            return details;
        }

    }

    /**
     * CustomField, ContactField and AddressField each pair a type string with their values. No set
     * of allowed types is enforced here.
     */
    public class CustomField {

        @com.google.gson.a.c(a = "type")
        @com.google.gson.a.a
        private String type;
        @com.google.gson.a.c(a = "number")
        @com.google.gson.a.a
        private String number;

        public String getNumber() {
            return number;
        }

        public String getType() {
            return type;
        }

    }

    public class ContactField {

        @com.google.gson.a.c(a = "type")
        @com.google.gson.a.a
        private String type;
        @com.google.gson.a.c(a = "email")
        @com.google.gson.a.a
        private String email;

        public String getEmail() {
            return email;
        }

        public String getType() {
            return type;
        }

    }

    public class AddressField {

        @com.google.gson.a.c(a = "type")
        @com.google.gson.a.a
        private String type;
        @com.google.gson.a.c(a = "buildingnamenumber")
        @com.google.gson.a.a
        private String buildingNameNumber;
        @com.google.gson.a.c(a = "city")
        @com.google.gson.a.a
        private String city;
        @com.google.gson.a.c(a = "state")
        @com.google.gson.a.a
        private String state;
        @com.google.gson.a.c(a = "country")
        @com.google.gson.a.a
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
     * Every scalar here is a String except visibility, so values such as bloodGroup or emergencyNo
     * get no format check in this class.
     */
    public class CardData {

        @com.google.gson.a.c(a = "middlename")
        @com.google.gson.a.a
        private String middleName;
        @com.google.gson.a.c(a = "lastname")
        @com.google.gson.a.a
        private String lastName;
        @com.google.gson.a.c(a = "salutation")
        @com.google.gson.a.a
        private String salutation;
        @com.google.gson.a.c(a = "cardtype")
        @com.google.gson.a.a
        private String cardType;
        @com.google.gson.a.c(a = "name")
        @com.google.gson.a.a
        private String name;
        @com.google.gson.a.c(a = "lorraren")
        @com.google.gson.a.a
        private String lorraRen;
        /**
         * Boxed Boolean that is null when no value was filled in. Unboxing it in a plain condition
         * then throws NullPointerException, so compare it with Boolean.TRUE instead.
         */
        @com.google.gson.a.c(a = "visibility")
        @com.google.gson.a.a
        private Boolean visibility;
        @com.google.gson.a.c(a = "pictureurl")
        @com.google.gson.a.a
        private String pictureUrl;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "companyname")
        private String companyName;
        /**
         * updatedDate and birthDate stay raw strings; no date parsing happens here.
         */
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "updateddate")
        private String updatedDate;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "hastags")
        private List<String> hasTags;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "cardnumbers")
        private List<CustomField> cardNumbers;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "birthdate")
        private String birthDate;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "bloodgroup")
        private String bloodGroup;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "emergencyno")
        private String emergencyNo;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "emergencyname")
        private String emergencyName;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "designation")
        private String designation;
        /**
         * A card can hold several addresses or none. An absent list is null rather than empty.
         */
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "address")
        private List<AddressField> address;
        @com.google.gson.a.a
        @com.google.gson.a.c(a = "cardemails")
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
