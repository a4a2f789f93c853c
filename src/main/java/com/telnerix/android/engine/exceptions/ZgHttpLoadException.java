/*
 * Checked error that HttpLoader raises when a GET or its parsing fails. It extends Throwable
 * directly, so a catch of Exception does not catch it.
 */
package com.telnerix.android.engine.exceptions;

public class ZgHttpLoadException extends Throwable {
	
	private static final long serialVersionUID = -1813818840625130162L;

	public ZgHttpLoadException() {
		super();
	}
	
	public ZgHttpLoadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public ZgHttpLoadException(String detailMessage) {
		super(detailMessage);
	}
	
	public ZgHttpLoadException(Throwable throwable) {
		super(throwable);
	}
}
