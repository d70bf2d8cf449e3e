/*
 * Holds one postal address that Gson maps to and from JSON through @SerializedName keys, along
 * with extra location fields that carry no JSON mapping, such as coordinates, display text and
 * flags. The setters for building, landmark, street, area and city each call
 * stripCityFromAllFields, which removes the city text from the other four parts. Gson fills fields
 * directly by reflection, so this stripping happens only when code calls the setters, not while
 * JSON is parsed. Several getters are aliases that return the same field.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddressInfo {

    /**
     * Fields from geotag through maplocation start as empty strings, so a fresh instance, or one
     * Gson parses from JSON that leaves a key out, returns "" rather than null; type has no
     * initializer and starts as null.
     */
    @SerializedName("geotag")
    @Expose
    private String geotag = "";
    @SerializedName("buildingnamenumber")
    @Expose
    private String buildingNamenumber = "";
    @SerializedName("landmark")
    @Expose
    private String landmark = "";
    @SerializedName("street")
    @Expose
    private String street = "";
    @SerializedName("area")
    @Expose
    private String area = "";
    @SerializedName("city")
    @Expose
    private String city = "";
    @SerializedName("state")
    @Expose
    private String state = "";
    @SerializedName("country")
    @Expose
    private String country = "";
    @SerializedName("pincode")
    @Expose
    private String pincode = "";
    @SerializedName("_id")
    @Expose
    private String locationId = "";
    @SerializedName("maplocation")
    @Expose
    private String mapLocation = "";
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * These fields have no Gson annotations. The doubles start at 0.0 and the booleans at false,
     * so an unset coordinate cannot be told apart from a real 0.0.
     */
    private String mapArea;
    private String shortAddress;
    private String subLocality;
    private double latitude;
    private double longitude;
    private String displayText;
    private boolean verified;
    private boolean defaultAddress;

    private String fullAddress = "";

    public String getGeotag() {
        return geotag;
    }

    /**
     * Alias of getGeotag. getBuildingNameNumber and getBuildingName below likewise return the same
     * buildingNamenumber field.
     */
    public String getGeoTag() {
        return geotag;
    }

    public void setGeotag(String geotag) {
        this.geotag = geotag;
    }

    public String getBuildingNamenumber() {
        return buildingNamenumber;
    }

    public String getBuildingNameNumber() {
        return buildingNamenumber;
    }

    public String getBuildingName() {
        return buildingNamenumber;
    }

    /**
     * Because the value is stored before stripCityFromAllFields runs, new text is cleaned against
     * the current city at once; setState, setCountry, setPincode and the remaining setters do no
     * cleaning.
     */
    public void setBuildingNamenumber(String buildingNamenumber) {
        this.buildingNamenumber = buildingNamenumber;
        stripCityFromAllFields();
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
        stripCityFromAllFields();
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
        stripCityFromAllFields();
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
        stripCityFromAllFields();
    }

    public String getCity() {
        return city;
    }

    /**
     * A new city triggers cleaning of any building, area, landmark and street set earlier, so
     * setting the city last still strips it from them; a null or blank city is stored but strips
     * nothing.
     */
    public void setCity(String city) {
        this.city = city;
        stripCityFromAllFields();
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getMapLocation() {
        return mapLocation;
    }

    public void setMapLocation(String mapLocation) {
        this.mapLocation = mapLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMapArea() {
        return mapArea;
    }

    public void setMapArea(String mapArea) {
        this.mapArea = mapArea;
    }

    public String getShortAddress() {
        return shortAddress;
    }

    public void setShortAddress(String shortAddress) {
        this.shortAddress = shortAddress;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    private String formattedAddress;

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    /**
     * Lowercases both texts so the match ignores case. Example with city Pune and building ", 12
     * Pune Heights,": lowercasing and dropping the leading comma gives " 12 pune heights,", the
     * trailing comma becomes a space, and removing pune stores " 12  heights " in lower case.
     */
    private void stripCityFromBuilding() {
        if (getBuildingNamenumber() != null && getCity() != null) {
            String updatedBuilding = getBuildingNamenumber().toLowerCase();
            String tmpCity = getCity().toLowerCase();

            if (updatedBuilding.trim().startsWith(",")) {
                updatedBuilding = updatedBuilding.trim().replaceFirst(",", "");
            }

            // The check runs on untrimmed text, so only a comma that is the very last character is
            // dropped; a comma followed by spaces stays.
            if (updatedBuilding != null && updatedBuilding.toLowerCase().endsWith(",")) {
                updatedBuilding = (updatedBuilding.substring(0, updatedBuilding.length() - 1)).concat(" ");
            }

            // The comma trimming and lowercasing are kept only when the city is found, since this
            // is the only branch that writes the field back. The setter re-enters
            // stripCityFromAllFields, so cleaning recurses until no field holds the city; each
            // write removes every occurrence, so the text shrinks and the recursion ends.
            if (updatedBuilding != null && (getCity() != null && updatedBuilding.contains(tmpCity))) {
                setBuildingNamenumber(updatedBuilding.replace(tmpCity, ""));
            }
        }
    }

    /**
     * Applies the building steps to landmark, lowercasing both texts. The trailing-comma test
     * looks at the untrimmed text, but the cut is made on the trimmed copy.
     */
    private void stripCityFromLandmark() {
        if (getLandmark() != null && getCity() != null) {
            String updatedLandmark = getLandmark().toLowerCase();
            String tmpCity = getCity().toLowerCase();
            if (updatedLandmark.trim().startsWith(",")) {
                updatedLandmark = updatedLandmark.trim().replaceFirst(",", "");
            }

            if (updatedLandmark != null && updatedLandmark.toLowerCase().endsWith(",")) {
                updatedLandmark = updatedLandmark.trim().substring(0, updatedLandmark.trim().length() - 1).concat(" ");
            }

            if (updatedLandmark != null && updatedLandmark.contains(tmpCity)) {
                setLandmark(updatedLandmark.replace(tmpCity, ""));
            }
        }
    }

    /**
     * Unlike the other three, keeps the original case, so the city match is case-sensitive, and
     * also deletes every parenthesis. Example with city Pune and area "Kothrud (Pune),": the
     * trailing comma becomes a space, removing Pune gives "Kothrud () ", and dropping the brackets
     * stores "Kothrud  ".
     */
    private void stripCityFromArea() {
        if (getArea() != null && getCity() != null) {
            String updatedArea = getArea();
            String tmpCity = getCity();
            if (updatedArea.trim().startsWith(",")) {
                updatedArea = updatedArea.trim().replaceFirst(",", "");
            }

            if (updatedArea != null && updatedArea.trim().endsWith(",")) {
                updatedArea = updatedArea.trim().substring(0, updatedArea.trim().length() - 1).concat(" ");
            }

            if (updatedArea != null && updatedArea.contains(tmpCity)) {
                setArea(updatedArea.replace(tmpCity, "").replaceAll("[()]", ""));
            }
        }
    }

    /**
     * Street follows the building steps with lowercasing, but its trailing-comma test runs on
     * trimmed text, so "Main Rd, " also loses its comma.
     */
    private void stripCityFromStreet() {
        if (getStreet() != null && getCity() != null) {
            String updatedStreet = getStreet().toLowerCase();
            String tmpCity = getCity().toLowerCase();
            if (updatedStreet.trim().startsWith(",")) {
                updatedStreet = updatedStreet.trim().replaceFirst(",", "");
            }

            if (updatedStreet != null && updatedStreet.trim().toLowerCase().endsWith(",")) {
                updatedStreet = updatedStreet.trim().substring(0, updatedStreet.trim().length() - 1).concat(" ");
            }

            if (updatedStreet != null && updatedStreet.contains(tmpCity)) {
                setStreet(updatedStreet.replace(tmpCity, ""));
            }
        }
    }

    // Removes the city name from the other address parts once a city is known
    private void stripCityFromAllFields() {
        // An empty city is contained in every string, and replacing it changes nothing, so without
        // this guard the setters would recurse until the stack overflows; whitespace-only cities
        // are skipped as well. The four fields are cleaned in this fixed order.
        if(city != null && city.trim().length() > 0) {
            stripCityFromBuilding();
            stripCityFromArea();
            stripCityFromLandmark();
            stripCityFromStreet();
        }

    }

    // ---- part: mycards ----
    private String geoLocationStatus = "";
    private String locationName = "";

    public void setGeoLocationStatus(String geoLocationStatus) {
        this.geoLocationStatus = geoLocationStatus;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
