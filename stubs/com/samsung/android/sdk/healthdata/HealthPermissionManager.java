// Stand-in for the Samsung Health SDK's HealthPermissionManager
// (com.samsung.android.sdk.healthdata), which no registry serves. The stand-in service grants
// every permission requested and keeps it granted for the process.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HealthPermissionManager
{
    public HealthPermissionManager(HealthDataStore store)
    {
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys)
    {
        Map<PermissionKey, Boolean> result = new HashMap<PermissionKey, Boolean>();
        for (PermissionKey key : keys)
            result.put(key, HealthDataStore.grantedPermissions.contains(key));
        return result;
    }

    /** The SDK asks the user here; the stand-in grants at once. */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys)
    {
        HealthDataStore.grantedPermissions.addAll(keys);
        return new HealthResultHolder<PermissionResult>(new PermissionResult(isPermissionAcquired(keys)));
    }

    public enum PermissionType
    {
        READ, WRITE
    }

    /** Permission to read or write one data type. */
    public static class PermissionKey
    {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType)
        {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof PermissionKey))
                return false;
            PermissionKey other = (PermissionKey) o;
            return dataType.equals(other.dataType) && permissionType == other.permissionType;
        }

        @Override
        public int hashCode()
        {
            return dataType.hashCode() * 31 + permissionType.hashCode();
        }
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult
    {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap)
        {
            super(STATUS_SUCCESSFUL, resultMap.size());
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap()
        {
            return resultMap;
        }
    }
}
