package com.jalvedex.utils;

/**
 * Marker for delegates and monitors that must be called back on the main thread.
 */
public interface MainThreadCallback {
}
