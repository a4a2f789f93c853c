package com.jalvedex.utils;

/**
 * Box through which a method hands back an extra result.
 */
public class Holder<T> {
	/**
	 * Public and mutable: the called method writes value, and the caller reads it after the call.
	 */
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
