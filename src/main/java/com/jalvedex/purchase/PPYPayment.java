/*
 * Holds one purchase priced in papayas, with its icon, transaction ID and receipt, and turns the
 * name, description, price and payload into JSON. The price is given either as a total or as a
 * unit price times an amount.
 */
package com.jalvedex.purchase;

import android.graphics.drawable.Drawable;

import com.jalvedex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PPYPayment {
	private CharSequence name;
	private CharSequence description;
	private int unitprice;
	private int amount=0;
	private int papayas;
	private JSONObject payload;
	private String transactionID;
	private String receipt;

	private PPYPaymentDelegate delegate;
	private Drawable iconDrawable;
	private String iconURL;
	private int iconID;

	/**
	 * amount still holds its initializer 0 at this point, so unitprice becomes papayas: 15 papayas
	 * gives unitprice 15 and amount 0.
	 */
	public PPYPayment(CharSequence name, CharSequence description, int papayas,
			JSONObject payload, PPYPaymentDelegate delegate) {
		unitprice = 0;
		this.name = name;
		this.description = description;
		this.papayas = papayas;
		this.payload = payload;
		this.delegate = delegate;

		if (amount == 0)
			unitprice = this.papayas;
	}

	public PPYPayment(CharSequence name, CharSequence description,
			int unitprice, int amount, JSONObject payload,
			PPYPaymentDelegate delegate) {
		// The total is computed first, then the unitprice set by the delegated constructor is
		// replaced: unitprice 5 and amount 3 give papayas 15, unitprice 5, amount 3. The int
		// product wraps on overflow.
		this(name, description, amount * unitprice, payload, delegate);

		this.unitprice = unitprice;
		this.amount = amount;

	}

	public int getIconID() {
		return iconID;
	}

	public void setIconID(int iconID) {
		this.iconID = iconID;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence getDescription() {
		return description;
	}

	public int getPapayas() {
		return papayas;
	}

	public int getAmount() {
		return amount;
	}

	public int getUnitPrice() {
		return unitprice;
	}

	public JSONObject getPayload() {
		return payload;
	}

	public PPYPaymentDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(PPYPaymentDelegate delegate) {
		this.delegate = delegate;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	/**
	 * Writes name, desc, ppys and payload. A null payload becomes the literal string "payload"; a
	 * non-null payload is embedded as its JSON text in a string, not as an object. After logging a
	 * JSONException, the method returns null.
	 */
	public JSONStringer getJson() {
		JSONStringer j = new JSONStringer();
		try {
			j.object().key("name").value(name).key("desc").value(description)
					.key("ppys").value(papayas).key("payload")
					.value((payload == null) ? "payload" : payload.toString());
			j.endObject();
			return j;
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getjson data from ppypayment");
		}
		return null;
	}

}
