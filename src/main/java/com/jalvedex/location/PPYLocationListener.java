/*
 * Shares one Android location listener among monitors and forwards the best fix to them. register
 * adds a monitor, calls its resumeMyLocation, offers each enabled provider's last known fix to
 * updateLocation and requests updates from every enabled provider; unregister stops all updates
 * once no monitor is listening. Every fix goes through updateLocation, which decides whether it
 * replaces mLastLocation, and onBestLocationChanged then notifies each listening monitor. pause
 * and resume move a monitor out of and back into the listening list.
 */
package com.jalvedex.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * For request current position of user
 */
public class PPYLocationListener implements LocationListener {

    /**
     * Single instance; passing it as the listener lets removeUpdates(this) cancel every provider
     * request at once.
     */
    private static PPYLocationListener instance = new PPYLocationListener();

    /**
     * Monitors receiving fixes; when it empties, unregister stops updates.
     */
    private ArrayList<LocationMonitor> listening = new ArrayList<LocationMonitor>(4);
    /**
     * Monitors put aside by pause; resume only re-registers these.
     */
    private ArrayList<LocationMonitor> pause = new ArrayList<LocationMonitor>(4);

    public static final long LOCATION_UPDATE_MIN_TIME = 0;

    public static final long LOCATION_UPDATE_MIN_DISTANCE = 0;

    /**
     * Five minutes in milliseconds: a fix older than this, measured against the current clock, is
     * stale.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 5L * 60L * 1000L;

    public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 5L * 60L * 1000L;

    public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50L;

    /**
     * Current best fix; null until the first non-null fix is accepted.
     */
    private Location mLastLocation;

    public static PPYLocationListener getInstance() {
        return instance;
    }

    /**
     * Null fixes are ignored and the first fix is always taken. After that, a fix at most five
     * minutes old wins if it is at least as accurate, or if the stored fix is stale. Example: a
     * 1-minute-old 20 m fix replaces a 30 m fix; a 1-minute-old 50 m fix replaces it only when the
     * stored one is over 5 minutes old.
     */
    private void updateLocation(final Location updatedLocation) {
        if (updatedLocation != null && mLastLocation == null) {
            onBestLocationChanged(updatedLocation);
        } else if (updatedLocation != null) {
            Date curTime = new Date();
            long locationUpdateDelta = curTime.getTime() - updatedLocation.getTime();
            long lastLocationUpdateDelta = curTime.getTime() - mLastLocation.getTime();

            boolean locationIsInTimeThreshold = locationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD ? true : false;
            boolean lastLocationIsInTimeThreshold = lastLocationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD ? true : false;

            boolean accuracyComparable = false;
            boolean locationIsMostAccurate = false;

            // One reported accuracy is enough to compare; a fix with accuracy beats one without.
            if (updatedLocation.hasAccuracy() || mLastLocation.hasAccuracy()) {
                accuracyComparable = true;
            }

            if (accuracyComparable) {
                if (updatedLocation.hasAccuracy() && !mLastLocation.hasAccuracy()) {
                    locationIsMostAccurate = true;
                } else if (!updatedLocation.hasAccuracy() && mLastLocation.hasAccuracy()) {
                    locationIsMostAccurate = false;
                } else if (updatedLocation.getAccuracy() <= mLastLocation.getAccuracy()) {
                    locationIsMostAccurate = true;
                } else {
                    locationIsMostAccurate = false;
                }
            }

            if (accuracyComparable && locationIsMostAccurate && locationIsInTimeThreshold) {
                onBestLocationChanged(updatedLocation);
            } else if (locationIsInTimeThreshold && !lastLocationIsInTimeThreshold) {
                onBestLocationChanged(updatedLocation);
            }
        }
    }

    /**
     * Repeat calls for a monitor that is already listening do nothing.
     */
    public synchronized void register(final LocationMonitor controller) {
        if (listening.indexOf(controller) == -1) {
            if (pause.indexOf(controller) != -1)
                pause.remove(controller);

            listening.add(controller);
            LocationManager lm = (LocationManager) Papaya.getApplicationContext().getSystemService(
                    Context.LOCATION_SERVICE);
            long updateMinTime = LOCATION_UPDATE_MIN_TIME;
            long updateMinDistance = LOCATION_UPDATE_MIN_DISTANCE;

            // The monitor is already in the listening list here, so the cached fixes below may
            // reach its onBestLocation before this method returns.
            controller.resumeMyLocation();

            // Enabled providers only; each cached fix gives a position before any update arrives,
            // and updates are requested with zero minimum time and distance.
            List<String> providers = lm.getProviders(true);
            for (int i = 0; i < providers.size(); i++) {
                String providerName = providers.get(i);
                if (lm.isProviderEnabled(providerName)) {
                    this.updateLocation(lm.getLastKnownLocation(providerName));
                }
                lm.requestLocationUpdates(providerName, updateMinTime, updateMinDistance, this);
            }
        }
    }

    public void resume(LocationMonitor controller) {
        if (pause.indexOf(controller) != -1) {
            register(controller);
        }
    }

    /**
     * Only a listening monitor is recorded as paused; any monitor is then unregistered.
     */
    public void pause(LocationMonitor controller) {
        if (listening.indexOf(controller) != -1) {
            if (pause.indexOf(controller) == -1) {
                pause.add(controller);
            }
        }
        unregister(controller);
    }

    /**
     * Exceptions from the location service are caught and ignored.
     */
    public synchronized void unregister(final LocationMonitor controller) {
        listening.remove(controller);
        try {
            if (listening.isEmpty()) {
                LocationManager lm = (LocationManager) Papaya.getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);
                lm.removeUpdates(this);
            }
        } catch (Exception e) {
        }
    }

    @CheckForNull
    public Location getPosition() {
        return mLastLocation;
    }

    public String getCurrentAddress() {
        return getAddress(mLastLocation);
    }

    /**
     * Joins every address line of the first geocoder result with ", ". A null location, no result
     * or an exception (which is logged) yields an empty string.
     */
    public String getAddress(Location location) {
        String add = "";
        if (location != null) {
            Geocoder geoCoder = new Geocoder(Papaya.getApplicationContext(), Locale.getDefault());
            try {
                List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);

                if (addresses.size() > 0) {
                    int len = addresses.get(0).getMaxAddressLineIndex();
                    for (int i = 0; i <= len; i++) { // Fetch the full address
                        add += addresses.get(0).getAddressLine(i);
                        if (i != len) {
                            add += ", ";
                        }
                    }
                }

            } catch (Exception e) {
                LogUtils.e(e, "Failed in getAddress");
            }
        }
        LogUtils.i("Map view get addess:%s", add);
        return add;
    }

    /**
     * Null is ignored; monitors are called in registration order.
     */
    private void onBestLocationChanged(Location location) {
        if (location != null) {
            mLastLocation = location;
            location.getLatitude();
            location.getLongitude();
            for (int i = 0; i < listening.size(); i++) {
                listening.get(i).onBestLocation(location);
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        updateLocation(location);
    }

    /**
     * Shows the gps_dis message when any provider is turned off.
     */
    @Override
    public void onProviderDisabled(String provider) {
        PPYActivityManager.showInfo(Papaya.getString("gps_dis"));
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
