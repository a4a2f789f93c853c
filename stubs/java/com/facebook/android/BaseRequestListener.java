/*
 * Stand-in for BaseRequestListener of the old Facebook Android SDK's sample code (no registry
 * serves it): the base of the project's request listeners.
 */
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
