/*
 * UrlRequest subclass that only adds getters and setters for sender token id, caller reference,
 * transaction amount and currency code. This class itself never reads these values.
 */
package com.jalvedex.amazon;

import com.jalvedex.web.UrlRequest;

public class AmazonRequest extends UrlRequest {

	// 参数
	private String SenderTokenId;
	private String callerReference;
	private String transactionAmount;
	private String CurrencyCode;

	public String getSenderTokenId() {
		return SenderTokenId;
	}

	public void setSenderTokenId(String senderTokenId) {
		SenderTokenId = senderTokenId;
	}

	public String getCallerReference() {
		return callerReference;
	}

	public void setCallerReference(String callerReference) {
		this.callerReference = callerReference;
	}

	public String getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public String getCurrencyCode() {
		return CurrencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		CurrencyCode = currencyCode;
	}

}
