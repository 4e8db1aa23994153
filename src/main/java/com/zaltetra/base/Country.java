/*
 * Holds a country's shown name, option value and code, and is passed between screens as a
 * Parcelable. CREATOR rebuilds an object through the Parcel constructor, which reads the three
 * strings in the order writeToParcel writes them. The two methods therefore have to change
 * together whenever a field is added.
 */
package com.zaltetra.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country of the server's list: the shown name, its option value and its dialling code.
 * Perspective hands lists of these through bundles, so all three values are parceled.
 */
public class Country implements Parcelable {
	String valueShow;
	String valueOption;
	String countryCode;

	public Country() {
	}

	public Country(String valueShow, String valueOption, String countryCode) {
		this.valueShow = valueShow;
		this.valueOption = valueOption;
		this.countryCode = countryCode;
	}

	public String getValueShow() {
		return valueShow;
	}

	public void setValueShow(String valueShow) {
		this.valueShow = valueShow;
	}

	public String getValueOption() {
		return valueOption;
	}

	public String getCountry_code() {
		return countryCode;
	}

	@Override
	public int describeContents() {
		// Nothing here is a file descriptor, so no content flags are set.
		return 0;
	}

	/**
	 * Android looks up this field by its name to rebuild objects from a parcel, so it must stay
	 * public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<Country> CREATOR = new Creator<Country>() {
		public Country createFromParcel(Parcel source) {
			return new Country(source);
		}

		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

	// Reads back the values in the order writeToParcel wrote them
	Country(Parcel in) {
		valueShow = in.readString();
		valueOption = in.readString();
		countryCode = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(valueShow);
		dest.writeString(valueOption);
		dest.writeString(countryCode);
	}
}
