package com.jalvedex.utils;

/**
 * Holds state that can be dropped, e.g. when the SDK is torn down.
 */
public interface Clearable {
	void clear();
}
