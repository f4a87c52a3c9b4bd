package com.raldanex.rummy;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoding service: Robolectric's answers only the Geocoder a test holds, while the
 * app makes its own. This one answers every Geocoder with what the test set.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    /**
     * Static, so it is shared by every Geocoder and kept until a test sets it again.
     */
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Answers at most maxResults addresses, e.g. 1 of 3 when maxResults is 1. The coordinates
        // are ignored.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }
}
