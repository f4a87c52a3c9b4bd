package com.raldanex.rummy;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses GpsStatus listeners on every SDK above 30; a device refuses them only to apps
 * that target above 30. The app targets 30, so its listener is taken, as on a device.
 */
@Implements(LocationManager.class)
public class ShadowTarget30LocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Always accepts. Nothing is stored, so the listener is never called.
        return true;
    }
}
