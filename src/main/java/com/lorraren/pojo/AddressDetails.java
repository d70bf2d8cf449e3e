/*
 * Holds one address as Gson maps it from keys such as "geotag", "street" and "city", with a getter
 * and most of a setter set for each field. The setters for building, landmark, street, area and
 * city all call stripCityFromAddressLines. Where one of those four lines contains the city name,
 * that call lowercases the line and removes every occurrence of the city from it. Gson fills
 * fields directly by reflection, so stripping happens only through setter calls. Setting the city
 * after the lines cleans all four lines at once.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddressDetails {

	@SerializedName("geotag")
	@Expose
	private String geoTag;

	@SerializedName("buildingnamenumber")
	@Expose
	private String buildingNameNumber;

	@SerializedName("landmark")
	@Expose
	private String landmark;

	@SerializedName("street")
	@Expose
	private String street;

	@SerializedName("area")
	@Expose
	private String area;

	@SerializedName("city")
	@Expose
	private String city;

	@SerializedName("state")
	@Expose
	private String state;

	@SerializedName("country")
	@Expose
	private String country;

	@SerializedName("pincode")
	@Expose
	private String pincode;

	@SerializedName("type")
	@Expose
	private String type;

	@SerializedName("maplocation")
	@Expose
	private String mapLocation;

	public String getGeoTag() {
		return geoTag;
	}

	public void setGeoTag(String geoTag) {
		this.geoTag = geoTag;
	}

	public String getBuildingNameNumber() {
		return buildingNameNumber;
	}

	public void setBuildingNameNumber(String buildingNameNumber) {
		this.buildingNameNumber = buildingNameNumber;
		// Each change reruns the full strip, so the line is kept free of the current city. A null
		// or blank city leaves the value as given.
		stripCityFromAddressLines();
	}

	public String getLandmark() {
		return landmark;
	}

	public void setLandmark(String landmark) {
		this.landmark = landmark;
		stripCityFromAddressLines();
	}

	public String getStreet() {
		return street;
	}

	/**
	 * Street has no public setter. Apart from Gson, only stripCityFromStreet writes it.
	 */
	private void setStreet(String street) {
		this.street = street;
		stripCityFromAddressLines();
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
		stripCityFromAddressLines();
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
		// Setting the city strips it from every line already set. For example, area "Kothrud Pune"
		// with city "Pune" becomes "kothrud ", and the trailing space is kept.
		stripCityFromAddressLines();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		// State, country and pincode take no part in city stripping.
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

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setMapLocation(String mapLocation2) {
		this.mapLocation = mapLocation2;
	}

	public String getMapLocation() {
		return mapLocation;
	}

	public void setPincode(String pincode) {
		this.pincode = pincode;
	}

	/**
	 * The match ignores case, but the stored result is the lowercased line with each city
	 * occurrence removed. The call back into setBuildingNameNumber reruns the whole strip. That
	 * recursion ends because each pass that replaces text makes the line shorter.
	 */
	private void stripCityFromBuilding() {
		if (getBuildingNameNumber() != null) {
			if (getCity() != null) {
				String buildingNameNumberLowerCase = getBuildingNameNumber()
						.toLowerCase();
				String cityLowerCase = getCity().toLowerCase();
				if (getCity() != null
						&& buildingNameNumberLowerCase.contains(cityLowerCase)) {
					setBuildingNameNumber(buildingNameNumberLowerCase.replace(
									cityLowerCase, ""));
				}
			}
		}
	}

	private void stripCityFromLandmark() {
		if (getLandmark() != null) {
			if (getCity() != null) {
				String landmarkLowerCase = getLandmark().toLowerCase();
				String cityLowerCase = getCity().toLowerCase();
				// A line that does not contain the city keeps its original case. Only a matched
				// line is lowercased.
				if (landmarkLowerCase.contains(cityLowerCase)) {
					setLandmark(landmarkLowerCase.replace(cityLowerCase,
							""));
				}
			}
		}
	}

	private void stripCityFromArea() {
		if (getArea() != null) {
			if (getCity() != null) {
				String areaLowerCase = getArea().toLowerCase();
				String cityLowerCase = getCity().toLowerCase();
				if (areaLowerCase.contains(cityLowerCase)) {
					setArea(areaLowerCase.replace(cityLowerCase,
							""));
				}
			}
		}
	}

	private void stripCityFromStreet() {
		if (getStreet() != null) {
			if (getCity() != null) {
				String streetLowerCase = getStreet().toLowerCase();
				String cityLowerCase = getCity().toLowerCase();
				if (streetLowerCase.contains(cityLowerCase)) {
					setStreet(streetLowerCase.replace(cityLowerCase,
							""));
				}
			}
		}
	}

	/**
	 * A null city, or one that is blank after trimming, skips all four strips. Otherwise the
	 * untrimmed city text is searched for, so " Pune" must appear with its leading space.
	 */
	private void stripCityFromAddressLines() {
		if (this.city != null && this.city.trim().length() > 0) {
			stripCityFromBuilding();
			stripCityFromArea();
			stripCityFromLandmark();
			stripCityFromStreet();
		}
	}

}
