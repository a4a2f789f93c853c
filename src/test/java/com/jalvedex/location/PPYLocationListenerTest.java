/*
 * Tests that PPYLocationListener tells a registered LocationMonitor only those GPS fixes that are
 * recent and at least as accurate as the last one it told.
 */
package com.jalvedex.location;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPYLocationListenerTest {
	private static Location fix(float accuracy, long ageMillis) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(31.2);
		l.setLongitude(121.5);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - ageMillis);
		return l;
	}

	@Test
	public void aPageIsToldOfFreshFixesThatAreAtLeastAsAccurate() {
		List<Location> told = new ArrayList<Location>();
		// the page's controller, as WebScriptBase.startLocationManager registers it
		LocationMonitor page = new LocationMonitor() {
			public void onBestLocation(Location best) {
				told.add(best);
			}

			public void resumeMyLocation() {
			}
		};
		PPYLocationListener gps = PPYLocationListener.getInstance();
		gps.register(page);
		// Accuracy in metres: precise 0.5 now is told; coarse 50 is worse and dropped; old 0.1 is
		// ten minutes old and dropped; better 0.5 one second old is as good and told.
		Location precise = fix(0.5f, 0), coarse = fix(50, 0), old = fix(0.1f, 10 * 60 * 1000), better = fix(0.5f, 1000);
		for (Location l : new Location[] { precise, coarse, old, better }) {
			gps.onLocationChanged(l);
		}
		assertEquals(Arrays.asList(precise, better), told);
		assertEquals(better, gps.getPosition());
		// The listener is one shared instance, so the page is unregistered to keep it out of later
		// tests.
		gps.unregister(page);
	}
}
