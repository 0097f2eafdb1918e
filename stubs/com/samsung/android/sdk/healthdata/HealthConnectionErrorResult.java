// Stand-in for the Samsung Health SDK's HealthConnectionErrorResult
// (com.samsung.android.sdk.healthdata), which no registry serves.
package com.samsung.android.sdk.healthdata;

/**
 * Unlike the SDK class, no hasResolution or resolve.
 */
public class HealthConnectionErrorResult
{
    private final int errorCode;

    HealthConnectionErrorResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
