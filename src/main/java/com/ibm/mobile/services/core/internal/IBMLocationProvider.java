package com.ibm.mobile.services.core.internal;

/**
 * A source of the device's location, installed by the location service through
 * {@link IBMBluemixConfig#setLocationProvider(IBMLocationProvider, Object)}.
 */
public interface IBMLocationProvider {

    /**
     * Returns the last known location as a string, or null when none is known.
     */
    String getLastLocationAsString();
}
