// Stand-in for the Samsung Health SDK's HealthDeviceManager (com.samsung.android.sdk.healthdata),
// which no registry serves. Registered devices are kept by the stand-in service.
package com.samsung.android.sdk.healthdata;

import android.os.Build;

public class HealthDeviceManager
{
    public HealthDeviceManager(HealthDataStore store)
    {
    }

    /** This phone, described by its build. */
    public HealthDevice getLocalDevice()
    {
        return new HealthDevice.Builder()
                .setModel(Build.MODEL)
                .setManufacturer(Build.MANUFACTURER)
                .setDeviceSeed(Build.FINGERPRINT)
                .setGroup(360001)
                .build();
    }

    /** Returns the device's UUID. */
    public String registerDevice(HealthDevice device)
    {
        HealthDataStore.registeredDevices.put(device.getUuid(), device);
        return device.getUuid();
    }
}
