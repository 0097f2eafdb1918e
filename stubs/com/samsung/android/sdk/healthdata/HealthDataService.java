// Stand-in for the Samsung Health SDK's HealthDataService (com.samsung.android.sdk.healthdata),
// which no registry serves.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService
{
    /** The SDK checks here that S Health is installed; the stand-in service always is. */
    public void initialize(Context context)
    {
    }
}
