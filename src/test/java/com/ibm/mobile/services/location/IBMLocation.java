package com.ibm.mobile.services.location;

import com.ibm.mobile.services.core.internal.IBMLocationProvider;

/**
 * Test stand-in for the location service, the one caller that may install a location provider.
 */
public class IBMLocation implements IBMLocationProvider {

    @Override
    public String getLastLocationAsString() {
        return "35.9,-78.8";
    }
}
