// Stand-in for the Samsung Health SDK's HealthResultHolder (com.samsung.android.sdk.healthdata),
// which no registry serves. The stand-in service answers at once, so the holder already has the
// result and hands it to the listener when it is set.
package com.samsung.android.sdk.healthdata;

public class HealthResultHolder<T extends HealthResultHolder.BaseResult>
{
    private final T result;

    HealthResultHolder(T result)
    {
        this.result = result;
    }

    public void setResultListener(ResultListener<T> listener)
    {
        listener.onResult(result);
    }

    public interface ResultListener<T extends BaseResult>
    {
        void onResult(T result);
    }

    public static class BaseResult
    {
        public static final int STATUS_SUCCESSFUL = 1;

        private final int status;
        private final int count;

        BaseResult(int status, int count)
        {
            this.status = status;
            this.count = count;
        }

        @Override
        public String toString()
        {
            return "BaseResult{status=" + status + ", count=" + count + "}";
        }
    }
}
