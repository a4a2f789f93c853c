/*
 * Checked error with the same four constructors as ZgHttpLoadException. It extends Throwable
 * directly, so a catch of Exception does not catch it.
 */
package com.telnerix.android.engine.exceptions;

public class ZgHttpSendException extends Throwable {
	
	private static final long serialVersionUID = -1813818840625130162L;

	public ZgHttpSendException() {
		super();
	}
	
	public ZgHttpSendException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public ZgHttpSendException(String detailMessage) {
		super(detailMessage);
	}
	
	public ZgHttpSendException(Throwable throwable) {
		super(throwable);
	}
}
