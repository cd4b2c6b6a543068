package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.talnora.android.followme.DataTypes.MapLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class LocationProvidersTest {

	/**
	 * A fix the given metres east and south of Hall B's offset point (41.88, -87.62).
	 */
	private static Location fix(double east, double south) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 111071 and 83012 are metres per degree of latitude and longitude here; 100 m east is 100
		// / 83012 ≈ 0.0012 degrees, and south lowers the latitude.
		fix.setLatitude(41.88 - south / 111071);
		fix.setLongitude(-87.62 + east / 83012);
		fix.setAccuracy(8);
		// Both the wall clock and elapsed realtime are set to now, so the fix reads as current;
		// the provider's date is later checked to be under 30 s old.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/**
	 * Runs the main looper until the provider has placed as many fixes as its listener heard.
	 */
	private static void await(List<MapLocation> heard, int count) throws InterruptedException {
		// This allows up to 500 rounds of 10 ms, about 5 s, before the count check fails.
		for (int i = 0; i < 500 && heard.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The count must match exactly, so an extra, unexpected callback fails too.
		assertEquals(count, heard.size());
	}

	@Test
	public void aLocationFixOnAPlaceSaysWhereOnItsMapTheVisitorIs() throws Exception {
		Context ctx = SampleShow.sync();
		MapsLocationProvider provider = MapsLocationProvider.getInstance(ctx);
		final List<MapLocation> heard = new ArrayList<MapLocation>();
		// The listener is set directly on the shared provider instance, so it hears every fix that
		// instance places.
		provider.mListener = new MapsLocationProvider.MapLocationChanged() {
			public void newLocation(MapLocation location) {
				heard.add(location);
			}
		};
		provider.startUpdatingLocation(false);
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// Hall B is measured at 0.5 m a unit: 100 m east and 87.5 m south is booth 1201's centre,
		// (1200, 175), counted from the hall's offset (1000, 0).
		shadowOf(locationManager).simulateLocation(fix(100, 87.5));
		await(heard, 1);
		MapLocation here = provider.getCurrentLocation();
		assertEquals("2", here.place.serverId);
		// 100 m at 0.5 m a unit is 200 units, and 87.5 m is 175; the tolerance of 2 units is about
		// 1 m.
		assertEquals(200, here.location.x, 2);
		assertEquals(175, here.location.y, 2);
		assertEquals(8f, here.accuracy, 0.01f);
		assertTrue(System.currentTimeMillis() - provider.getMostRecentDate().getTime() < 30000);

		// A kilometre north, the next fix the provider asked for, is on no place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(locationManager).simulateLocation(fix(100, -1000));
		await(heard, 2);
		// A fix on no place reaches the listener as null and also clears the current location.
		assertNull(heard.get(1));
		assertNull(provider.getCurrentLocation());
		provider.stopUpdatingLocation();
	}

	@Test
	public void aWifiScanPlacesTheVisitorAmongThePlacesAccessPointsHeard() {
		Context ctx = SampleShow.sync();
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// Two of Hall B's three access points, the nearer 6 dB stronger; one of Hall A's; one unknown.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("HallB", "00:11:22:33:44:01", "", -34, 2412),
				ShadowScanResult.newInstance("HallB", "00:11:22:33:44:02", "", -40, 2437),
				ShadowScanResult.newInstance("HallA", "00:11:22:33:55:01", "", -80, 2462),
				ShadowScanResult.newInstance("Cafe", "66:77:88:99:aa:bb", "", -30, 2412)));
		final List<float[]> fixes = new ArrayList<float[]>();
		WifiLocationProvider provider = new WifiLocationProvider(ctx, new WifiLocationProvider.WifiLocationProviderDelegate() {
			public void wifiLocationUpdated(int placeId, float x, float y, float certainty) {
				fixes.add(new float[] { placeId, x, y, certainty });
			}
		});

		provider.start();
		// Idling the main looper delivers the scan result, so exactly one callback arrives before
		// stop.
		shadowOf(Looper.getMainLooper()).idle();
		provider.stop();

		assertEquals(1, fixes.size());
		float[] fix = fixes.get(0);
		// The place id 2 is the same one the GPS test gets in Hall B; the unknown Cafe and the
		// weak Hall A reading do not move the fix off Hall B.
		assertEquals(2, (int) fix[0]);
		// Between (100, 100) and (300, 100) of the hall, twice as near the stronger one.
		assertEquals(166.7f, fix[1], 0.5f);
		assertEquals(100f, fix[2], 0.01f);
		assertEquals(66.7f, fix[3], 0.1f);
	}
}
