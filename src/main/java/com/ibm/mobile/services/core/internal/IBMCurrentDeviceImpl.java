package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ibm.mobile.services.core.IBMCurrentDevice;

/**
 * The device this application runs on. It is created once the configuration's context is set,
 * and reads the device's values from it.
 */
class IBMCurrentDeviceImpl implements IBMCurrentDevice {

    private static final String PLATFORM = "Android"; //$NON-NLS-1$

    private final String hardwareId;
    private final String model;
    private final String platformVersion;
    private final String name;
    private String uuid;
    private IBMLocationProvider locationProvider;

    IBMCurrentDeviceImpl() {
        Context context = IBMBluemixConfig.getInstance().getContext();
        // The Wi-Fi MAC address needs the ACCESS_WIFI_STATE permission.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        hardwareId = wifiManager.getConnectionInfo().getMacAddress();
        model = Build.MODEL;
        platformVersion = Build.VERSION.RELEASE;
        name = Build.DEVICE;
    }

    @Override
    public String getHardwareId() {
        return hardwareId;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPlatform() {
        return PLATFORM;
    }

    @Override
    public String getPlatformVersion() {
        return platformVersion;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    IBMLocationProvider getLocationProvider() {
        return locationProvider;
    }

    void setLocationProvider(IBMLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    /**
     * Returns the provider's last location, or null without a provider.
     */
    String getLastLocationAsString() {
        return locationProvider == null ? null : locationProvider.getLastLocationAsString();
    }
}
