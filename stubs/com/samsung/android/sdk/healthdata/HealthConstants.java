// Stand-in for the Samsung Health SDK's HealthConstants (com.samsung.android.sdk.healthdata),
// which no registry serves. Only the data types and fields the app writes.
package com.samsung.android.sdk.healthdata;

public class HealthConstants
{
    public interface Common
    {
        String START_TIME = "start_time";
        String TIME_OFFSET = "time_offset";
    }

    /**
     * Unlike the SDK's, these don't extend Common, so START_TIME is reachable only through Common.
     */
    public interface Weight
    {
        String HEALTH_DATA_TYPE = "com.samsung.health.weight";
        String WEIGHT = "weight";
    }

    public interface BloodPressure
    {
        String HEALTH_DATA_TYPE = "com.samsung.health.blood_pressure";
        String SYSTOLIC = "systolic";
        String DIASTOLIC = "diastolic";
        String MEAN = "mean";
    }

    public interface BloodGlucose
    {
        String HEALTH_DATA_TYPE = "com.samsung.health.blood_glucose";
        String GLUCOSE = "glucose";
        String MEASUREMENT_TYPE = "measurement_type";
    }
}
