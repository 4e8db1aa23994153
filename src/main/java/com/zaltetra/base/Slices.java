/*
 * Holds one order slice, filled by one of two constructors and read only through getters.
 * Parceling writes all eight fields in a fixed order, nulls included, and the Parcel constructor
 * reads them back in that order. Either form therefore comes back with the same unset fields.
 */
package com.zaltetra.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slice of an order: a payment (amount, source, date, description) or a delivery (date,
 * description, status). Fields the chosen constructor does not set stay null. Every field is
 * parceled, so either form survives the bundle to SlicesInfoFragment.
 */
public class Slices implements Parcelable {
	private String id;
	private String orderId;

	private String amount;
	private String paymentSource;
	private String date;

	private String deliveryDate;
	private String status;

	private String description;

	// Payment form
	public Slices(String id, String orderId, String amount, String paymentSource, String date,
			String description) {
		this.id = id;
		this.orderId = orderId;
		this.amount = amount;
		this.paymentSource = paymentSource;
		this.date = date;
		this.description = description;
	}

	// Delivery form
	public Slices(String id, String orderId, String deliveryDate, String description, String status) {
		// The arguments for this form come as description before status, which differs from the
		// order the fields are declared in.
		this.id = id;
		this.orderId = orderId;
		this.deliveryDate = deliveryDate;
		this.description = description;
		this.status = status;
	}

	/**
	 * id and orderId have no getters; they only travel through the parcel.
	 */
	public String getAmount() {
		return amount;
	}

	public String getPayment_source() {
		return paymentSource;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getDelivery_date() {
		return deliveryDate;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Slices> CREATOR = new Creator<Slices>() {
		public Slices createFromParcel(Parcel source) {
			return new Slices(source);
		}

		public Slices[] newArray(int size) {
			return new Slices[size];
		}
	};

	// Reads back the values in the order writeToParcel wrote them
	Slices(Parcel in) {
		id = in.readString();
		orderId = in.readString();
		amount = in.readString();
		paymentSource = in.readString();
		date = in.readString();
		deliveryDate = in.readString();
		status = in.readString();
		description = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null and readString gives it back, so unset fields stay null after
		// the round trip.
		dest.writeString(id);
		dest.writeString(orderId);
		dest.writeString(amount);
		dest.writeString(paymentSource);
		dest.writeString(date);
		dest.writeString(deliveryDate);
		dest.writeString(status);
		dest.writeString(description);
	}
}
