package com.jalvedex.login;

import android.location.Location;

/**
 * Same callback contract as com.jalvedex.location.LocationMonitor, declared separately in the login
 * package.
 */
public interface LocationMonitor {
    public void onBestLocation(Location bestLocation);
    public void resumeMyLocation() ;
}
