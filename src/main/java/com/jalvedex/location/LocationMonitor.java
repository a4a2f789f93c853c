/*
 * Callback contract for receiving best location fixes and resume notices.
 */
package com.jalvedex.location;

import android.location.Location;

public interface LocationMonitor {
    public void onBestLocation(Location bestLocation);
    public void resumeMyLocation() ;
}
