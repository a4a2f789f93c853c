package com.jalvedex.utils;

/**
 * Two values held together.
 */
public class Pair<A, B> {
	/**
	 * Both fields are public and mutable. Without equals or hashCode, pairs compare by identity.
	 */
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
