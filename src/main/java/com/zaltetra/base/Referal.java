/*
 * Carries one of two things: a referred friend's details, from the five-argument constructor, or a
 * currency reward row, from the three-argument constructor. It can be passed between Android
 * components as a Parcelable.
 */
package com.zaltetra.base;

import android.os.Parcel;
import android.os.Parcelable;

public class Referal  implements Parcelable{
	private String frndName;
	private String frndEmail;
	private String frndMobile;
	private String frndCode;
	/**
	 * rwardsPoint belongs to the friend form and rewardsPoint to the currency form. Each has its
	 * own getter.
	 */
	private String rwardsPoint;

	private String currName;
	private String currValue;
	private String rewardsPoint;
		
	public Referal(String frndName, String frndEmail, String frndMobile,
			String frndCode, String rwardsPoint) {
		super();
		this.frndName = frndName;
		this.frndEmail = frndEmail;
		this.frndMobile = frndMobile;
		this.frndCode = frndCode;
		this.rwardsPoint = rwardsPoint;
	}

	
	public Referal(String currName, String currValue, String rewardsPoint) {
		super();
		this.currName = currName;
		this.currValue = currValue;
		this.rewardsPoint = rewardsPoint;
	}


	public String getFrnd_name() {
		return frndName;
	}

	public String getFrnd_email() {
		return frndEmail;
	}

	public String getFrnd_mobile() {
		return frndMobile;
	}

	public String getRwards_point() {
		return rwardsPoint;
	}

	public String getCurr_name() {
		return currName;
	}

	public String getCurr_value() {
		return currValue;
	}

	public String getRewards_point() {
		return rewardsPoint;
	}
	 
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The platform uses this to rebuild instances from a Parcel. createFromParcel delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<Referal> CREATOR = new Creator<Referal>() {
		public Referal createFromParcel(Parcel source) {
			return new Referal(source);
		}

		public Referal[] newArray(int size) {
			return new Referal[size];
		}
	};

	// Reads back the values in the order writeToParcel wrote them
	public Referal(Parcel in) {
		currName = in.readString();
		currValue = in.readString();
		rewardsPoint = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only currName, currValue and rewardsPoint are written, in this order. The Parcel
		// constructor reads the same three in the same order, so any added field must change both
		// places identically.
		dest.writeString(currName);
		dest.writeString(currValue);
		dest.writeString(rewardsPoint);
	}
	
}
