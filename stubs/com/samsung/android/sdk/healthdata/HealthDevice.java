// Stand-in for the Samsung Health SDK's HealthDevice (com.samsung.android.sdk.healthdata), which
// no registry serves. A measuring device; its UUID is derived from what describes it.
package com.samsung.android.sdk.healthdata;

import java.util.UUID;

public class HealthDevice
{
    private final String uuid;
    private final String model;
    private final String manufacturer;
    private final int group;

    private HealthDevice(String uuid, String model, String manufacturer, int group)
    {
        this.uuid = uuid;
        this.model = model;
        this.manufacturer = manufacturer;
        this.group = group;
    }

    public String getUuid()
    {
        return uuid;
    }

    public static class Builder
    {
        private String model;
        private String manufacturer;
        private String deviceSeed;
        private int group;

        public Builder setModel(String model)
        {
            this.model = model;
            return this;
        }

        public Builder setManufacturer(String manufacturer)
        {
            this.manufacturer = manufacturer;
            return this;
        }

        /** A value unique to the device, such as its MAC address. */
        public Builder setDeviceSeed(String deviceSeed)
        {
            this.deviceSeed = deviceSeed;
            return this;
        }

        /** The kind of device; 360001 is a mobile phone. */
        public Builder setGroup(int group)
        {
            this.group = group;
            return this;
        }

        public HealthDevice build()
        {
            String uuid = UUID.nameUUIDFromBytes((manufacturer + "|" + model + "|" + deviceSeed).getBytes()).toString();
            return new HealthDevice(uuid, model, manufacturer, group);
        }
    }
}
