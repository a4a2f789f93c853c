package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device check that comes before any push registration: push messages need Android 2.2 and the
 * Google services framework on the device.
 */
public class GCMRegistrarBase {
    static final String GSF_PACKAGE = "com.google.android.gsf";

    protected GCMRegistrarBase() {
    }

    /**
     * @throws UnsupportedOperationException when the device can't receive push messages
     */
    public static void checkDevice(Context context) {
        // API level 8 is Android 2.2.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Push messages need Android 2.2, device has API " + Build.VERSION.SDK_INT);
        }
        try {
            // Throws NameNotFoundException when the package is not installed; flag 0 asks for no
            // extra details.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Push messages need the package " + GSF_PACKAGE);
        }
    }
}
