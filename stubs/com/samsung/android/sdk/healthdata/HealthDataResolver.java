// Stand-in for the Samsung Health SDK's HealthDataResolver (com.samsung.android.sdk.healthdata),
// which no registry serves. Inserts go into the stand-in service's in-memory store
// (HealthDataStore.getInsertedData).
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class HealthDataResolver
{
    /** The SDK delivers results on handler; the stand-in's results are ready at once. */
    public HealthDataResolver(HealthDataStore store, Handler handler)
    {
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request)
    {
        // Stored with no check of connection or write permission and always reported successful;
        // the SDK throws for an insert lacking either.
        HealthDataStore.getInsertedData(request.dataType).addAll(request.data);
        return new HealthResultHolder<HealthResultHolder.BaseResult>(
                new HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, request.data.size()));
    }

    /** Records of one data type to insert. */
    public static class InsertRequest
    {
        private final String dataType;
        private final List<HealthData> data = new ArrayList<HealthData>();

        private InsertRequest(String dataType)
        {
            this.dataType = dataType;
        }

        public void addHealthData(HealthData healthData)
        {
            data.add(healthData);
        }

        public static class Builder
        {
            private String dataType;

            public Builder setDataType(String dataType)
            {
                this.dataType = dataType;
                return this;
            }

            public InsertRequest build()
            {
                return new InsertRequest(dataType);
            }
        }
    }
}
