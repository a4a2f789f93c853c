/*
 * Holds one price point as a Parcelable, so it can be written to and rebuilt from a Parcel. The
 * private Parcel constructor reads the fields in exactly the order writeToParcel writes them, and
 * CREATOR is how Android rebuilds an instance.
 */
package com.telnerix.android.engine.activities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One price point of a payment request: its purchase key, amount, quantity of items, item
 * description and label. Parcel order follows the constructor's arguments.
 */
public class ZgPricePointsElement implements Parcelable {

	private String key;
	private float amount;
	private int quantity;
	private String itemDesc;
	private String label;

	public ZgPricePointsElement(String key, float amount, int quantity, String itemDesc, String label) {
		this.key = key;
		this.amount = amount;
		this.quantity = quantity;
		this.itemDesc = itemDesc;
		this.label = label;
	}

	/**
	 * Reads key, amount, quantity, itemDesc and label in the order writeToParcel writes them. If
	 * only one side is reordered, values land in the wrong fields, because a Parcel has no field
	 * names.
	 */
	private ZgPricePointsElement(Parcel in) {
		key = in.readString();
		amount = in.readFloat();
		quantity = in.readInt();
		itemDesc = in.readString();
		label = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(key);
		out.writeFloat(amount);
		out.writeInt(quantity);
		out.writeString(itemDesc);
		out.writeString(label);
	}

	/**
	 * The Parcelable contract needs this public static CREATOR to rebuild instances. newArray only
	 * allocates an array of the given size with every slot null.
	 */
	public static final Parcelable.Creator<ZgPricePointsElement> CREATOR = new Creator<ZgPricePointsElement>() {

		public ZgPricePointsElement createFromParcel(Parcel in) {
			return new ZgPricePointsElement(in);
		}

		public ZgPricePointsElement[] newArray(int size) {
			return new ZgPricePointsElement[size];
		}
	};

	public String getKey() {
		return key;
	}

	public float getAmount() {
		return amount;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		// Prints quantity as well, though no getter returns it.
		return "pricepoint: " + key + ", " + amount + ", " + quantity + ", " + itemDesc + ", " + label;
	}
}
