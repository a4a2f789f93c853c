/*
 * Carries a payment request between Android components as a Parcelable: a simulation flag, five
 * string fields and a list of price points. writeToParcel and the private Parcel constructor must
 * handle the same fields in the same order, with the price-point count written just before the
 * typed array so the reader can size it. CREATOR passes incoming Parcels to that constructor.
 * addPricePoint builds elements in place, while the getters and setters expose each field as is.
 */
package com.telnerix.android.engine.activities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ZgPaymentRequest implements Parcelable {
	
	/**
	 * Defaults to false, so a request built with the public constructor is parcelled as "false"
	 * unless the flag is set.
	 */
	private Boolean simulationMode = false;
	private String appName, url, lang, phoneNumber, transactionRef;
	private ArrayList<ZgPricePointsElement> pricepointsList = null;
	
	
	public ZgPaymentRequest() {
		pricepointsList = new ArrayList<ZgPricePointsElement>();
	}
	
	private ZgPaymentRequest(Parcel in) {
		// The flag travels as its string form, and parseBoolean gives true only for "true" in any
		// letter case; any other text, or null, reads back as false.
		simulationMode = Boolean.parseBoolean(in.readString());
		appName = in.readString();
		url = in.readString();
		lang = in.readString();
		phoneNumber = in.readString();
		transactionRef = in.readString();
		
		// The count is read before the elements because readTypedArray fills an array that already
		// has the right length: if two price points were written, newArray(2) gives two slots to
		// fill.
		int size = in.readInt();
		ZgPricePointsElement ppElem[] = ZgPricePointsElement.CREATOR.newArray(size);
		in.readTypedArray(ppElem, ZgPricePointsElement.CREATOR);
		
		pricepointsList = new ArrayList<ZgPricePointsElement>();
		// Copies the elements into a new ArrayList so the list can still grow through
		// addPricePoint after unparcelling.
		for(ZgPricePointsElement elem : ppElem) {
			pricepointsList.add(elem);
		}
		
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor: flag, appName, url, lang, phoneNumber,
	 * transactionRef, count, elements. Changing only one side shifts every later read.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(simulationMode.toString());
		out.writeString(appName);
		out.writeString(url);
		out.writeString(lang);
		out.writeString(phoneNumber);
		out.writeString(transactionRef);
		
		int size = pricepointsList.size();
		out.writeInt(size);
		// The presized array makes toArray return a typed ZgPricePointsElement[], and flags is
		// passed on to each element's own writeToParcel.
		out.writeTypedArray(pricepointsList.toArray(new ZgPricePointsElement[size]), flags);
	}

	public static final Parcelable.Creator<ZgPaymentRequest> CREATOR = new Creator<ZgPaymentRequest>() {

		public ZgPaymentRequest createFromParcel(Parcel in) {
			return new ZgPaymentRequest(in);
		}

		public ZgPaymentRequest[] newArray(int size) {
			return new ZgPaymentRequest[size];
		}
	};
	
	/**
	 * Appends a new element without checking keys, so adding the same key twice keeps both
	 * entries.
	 */
	public void addPricePoint(String key, float amount, int qty, String sn, String ln) {
		
		ZgPricePointsElement elem = new ZgPricePointsElement(key, amount, qty, sn, ln);
		pricepointsList.add(elem);
		
	}

	/**
	 * @return the simulationMode
	 */
	public Boolean getSimulationMode() {
		return simulationMode;
	}

	/**
	 * @param simulationMode the simulationMode to set
	 */
	public void setSimulationMode(Boolean simulationMode) {
		this.simulationMode = simulationMode;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the lang
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * @param lang the lang to set
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}
	
	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return the transactionRef
	 */
	public String getTransactionRef() {
		return transactionRef;
	}

	/**
	 * @param transactionRef the transactionRef to set
	 */
	public void setTransactionRef(String transactionRef) {
		this.transactionRef = transactionRef;
	}

	/**
	 * @return the pricepointsList
	 */
	public ArrayList<ZgPricePointsElement> getPricepointsList() {
		return pricepointsList;
	}

	/**
	 * @param pricepointsList the pricepointsList to set
	 */
	public void setPricepointsList(ArrayList<ZgPricePointsElement> pricepointsList) {
		this.pricepointsList = pricepointsList;
	}

	/**
	 * Lists each string field, then one line per price point using the element's own toString. The
	 * simulation flag is not included.
	 */
	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer("");
		
		sb.append("appName: ").append(appName).append("\n");
		sb.append("url: ").append(url).append("\n");
		sb.append("lang: ").append(lang).append("\n");
		sb.append("phoneNumber: ").append(phoneNumber).append("\n");
		sb.append("transactionRef: ").append(transactionRef).append("\n");
		
		for(ZgPricePointsElement pp : pricepointsList) {
			sb.append(pp.toString()).append("\n");
		}
		
		return sb.toString();
		
	}
	
}
