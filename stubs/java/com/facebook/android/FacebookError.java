/*
 * Stand-in for FacebookError of the old Facebook Android SDK (no registry serves it): an error
 * that the Facebook server reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
