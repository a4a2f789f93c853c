/*
 * Stand-in for DialogError of the old Facebook Android SDK (no registry serves it): an error of
 * the sign-in dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
