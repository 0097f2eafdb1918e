// Stand-in for the Samsung Health SDK's HealthData (com.samsung.android.sdk.healthdata), which no
// registry serves. One record: named values and the device it comes from. The app only writes;
// the getters let a test read inserted records back.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;

public class HealthData
{
    private final Map<String, Number> values = new HashMap<String, Number>();
    private String sourceDevice;

    public void putLong(String key, long value)
    {
        values.put(key, value);
    }

    public void putDouble(String key, double value)
    {
        values.put(key, value);
    }

    public void putFloat(String key, float value)
    {
        values.put(key, value);
    }

    public void putInt(String key, int value)
    {
        values.put(key, value);
    }

    public long getLong(String key)
    {
        return values.get(key).longValue();
    }

    public double getDouble(String key)
    {
        return values.get(key).doubleValue();
    }

    public float getFloat(String key)
    {
        return values.get(key).floatValue();
    }

    public int getInt(String key)
    {
        return values.get(key).intValue();
    }

    /** The UUID of the device that measured the record. */
    public void setSourceDevice(String deviceUuid)
    {
        sourceDevice = deviceUuid;
    }

    public String getSourceDevice()
    {
        return sourceDevice;
    }
}
