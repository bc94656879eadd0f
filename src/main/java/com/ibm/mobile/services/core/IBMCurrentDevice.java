package com.ibm.mobile.services.core;

/**
 * The device this application runs on, as this SDK identifies it.
 */
public interface IBMCurrentDevice {

    /**
     * Returns the hardware identifier of the device.
     */
    String getHardwareId();

    /**
     * Returns the model of the device.
     */
    String getModel();

    /**
     * Returns the name of the device.
     */
    String getName();

    /**
     * Returns the platform of the device.
     */
    String getPlatform();

    /**
     * Returns the version of the device's platform.
     */
    String getPlatformVersion();

    /**
     * Returns the uuid given to the device once a security token was accepted, or null.
     */
    String getUuid();
}
