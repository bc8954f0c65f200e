/*
 * Checks how the main activity picks the current location and names a place. The lookup prefers a
 * kept fix, then the newest last known fix among providers, then coordinates saved in preferences,
 * then a fixed default, and a provider fix is saved back. Place names come from a shadowed
 * geocoder that answers every lookup with one preset address.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import app.bridge.GeoPoint;

import com.mo.client.ui.MainActivity;

import host.AppHarness;
import host.AppTest;
import host.RecordingWebView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import screen.Place;

@Config(shadows = {RecordingWebView.class, LocationRulesTest.FixedGeocoder.class})
public class LocationRulesTest extends AppTest {
    /** A geocoder that answers every lookup with the address set here (none when null). */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static and shared across the tests in this JVM, so the test sets it back to null when
         * done.
         */
        static Address answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return answer == null ? List.of() : List.of(answer);
        }
    }

    // Builds an English-locale address holding only locality, admin area and country.
    private static Address address(String locality, String adminArea, String country) {
        Address address = new Address(Locale.ENGLISH);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setCountryName(country);
        return address;
    }

    // Enables the provider and sets its last known fix at the given latitude and time.
    private static void lastKnown(LocationManager lm, String provider, double lat, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lat);
        location.setTime(time);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, location);
    }

    @Test
    public void currentLocationPrefersTheKeptFixThenTheNewestLastKnownThenTheSavedOneThenTheDefault() {
        MainActivity activity = AppHarness.start(Map.of()).activity;
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Clearing the kept fix makes the next lookup fall through to the later sources.
        activity.setCachedLocation(null);
        GeoPoint fallback = activity.currentLocation();
        // With no provider fix and no saved coordinates, the default is returned.
        assertEquals(25.2048, fallback.latitude, 0);
        assertEquals(55.2708, fallback.longitude, 0);
        // Saved coordinates are strings under lat and lng in the mo_prayer preferences.
        activity.getSharedPreferences("mo_prayer", 0).edit().putString("lat", "48.1").putString("lng", "11.5").commit();
        activity.setCachedLocation(null);
        assertEquals(48.1, activity.currentLocation().latitude, 0);
        lastKnown(lm, LocationManager.GPS_PROVIDER, 1, 1000);
        // The network fix at time 2000 is newer than the GPS fix at 1000, so latitude 2 wins and
        // is saved as the string 2.0.
        lastKnown(lm, LocationManager.NETWORK_PROVIDER, 2, 2000);
        activity.setCachedLocation(null);
        assertEquals(2, activity.currentLocation().latitude, 0);
        assertEquals("2.0", activity.getSharedPreferences("mo_prayer", 0).getString("lat", null));
        // The kept fix is not cleared this time, so the newer GPS fix at 3000 is ignored.
        lastKnown(lm, LocationManager.GPS_PROVIDER, 3, 3000);
        assertEquals(2, activity.currentLocation().latitude, 0);
    }

    @Test
    public void resolvePlacePrefersLatinNamesAddsTheCountryAndCachesOnlyNamedPlaces() {
        MainActivity activity = AppHarness.start(Map.of()).activity;
        // Without an address, name and label are the coordinates to two decimals with hemisphere
        // letters: -33.868 becomes 33.87°S.
        FixedGeocoder.answer = null;
        Place sydney = activity.resolvePlace(new GeoPoint(-33.868, 151.209));
        assertEquals("33.87°S 151.21°E", sydney.name);
        assertEquals("33.87°S 151.21°E", sydney.label);
        // The Arabic-script locality is passed over for the Latin admin area, upper-cased, and the
        // label adds the country.
        FixedGeocoder.answer = address("سيدني", "New South Wales", "Australia");
        Place named = activity.resolvePlace(new GeoPoint(-33.868, 151.209));
        assertEquals("NEW SOUTH WALES", named.name);
        assertEquals("NEW SOUTH WALES · AUSTRALIA", named.label);
        FixedGeocoder.answer = address("Elsewhere", null, null);
        // A point a ten-thousandth of a degree away gets the same Place object back, so the cache
        // answers before the new geocoder answer is used; the earlier unnamed result was not
        // cached.
        assertSame(named, activity.resolvePlace(new GeoPoint(-33.8681, 151.2091)));
        // The word Governorate is dropped, and the non-Latin country is left out of the label.
        FixedGeocoder.answer = address(null, "Muscat Governorate", "عُمان");
        Place muscat = activity.resolvePlace(new GeoPoint(23.588, 58.383));
        assertEquals("MUSCAT", muscat.name);
        assertEquals("MUSCAT", muscat.label);
        // Resets the shared static answer for later tests.
        FixedGeocoder.answer = null;
    }
}
