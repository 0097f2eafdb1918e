// Stand-in for the Samsung Health SDK's HealthDataStore (com.samsung.android.sdk.healthdata),
// which no registry serves. Instead of binding the S Health app's service it connects, through
// the SDK's HealthServiceConnection, to a small service in this process that accepts every
// connection. What that service holds (inserted records, granted permissions, registered
// devices) is kept in memory in static fields for the whole process, so a test can read it back.
package com.samsung.android.sdk.healthdata;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HealthDataStore
{
    /**
     * Shared by every store in the process and never cleared here, whereas with the SDK the
     * records, grants and devices live in the S Health app.
     */
    static final Map<String, List<HealthData>> insertedData = new HashMap<String, List<HealthData>>();
    static final Set<HealthPermissionManager.PermissionKey> grantedPermissions = new HashSet<HealthPermissionManager.PermissionKey>();
    static final Map<String, HealthDevice> registeredDevices = new HashMap<String, HealthDevice>();

    static String socketKey;
    IHealth healthService;
    Context context;
    Handler handler;
    ConnectionListener connectionListener;

    public HealthDataStore(Context context, ConnectionListener listener)
    {
        this.context = context;
        this.connectionListener = listener;
        // HealthServiceConnection posts the result codes that are not a connection here.
        this.handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // -3 and 7 ask for the user's S Health password in the SDK; the stand-in service
                // has none, so only the error codes are reported.
                if (msg.what != -3 && msg.what != 7 && connectionListener != null)
                    connectionListener.onConnectionFailed(new HealthConnectionErrorResult(msg.what));
            }
        };
    }

    /**
     * Connects to the in-process service; the listener hears the result on the main thread
     * afterwards, as after a real bind.
     */
    public void connectService()
    {
        final HealthServiceConnection connection = new HealthServiceConnection(this);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                connection.onServiceConnected(new ComponentName(context, LocalHealthService.class), new LocalHealthService());
            }
        });
    }

    /** Drops the service; like unbinding, it does not call onDisconnected. */
    public void disconnectService()
    {
        healthService = null;
    }

    /** Called when the service asks to wait for its start-up; the stand-in is ready at once. */
    void initialize()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (connectionListener != null)
                    connectionListener.onConnected();
            }
        });
    }

    /**
     * Not in the SDK: the records inserted so far for a data type, oldest first (the live list, so
     * a test may also clear it).
     */
    public static List<HealthData> getInsertedData(String dataType)
    {
        List<HealthData> list = insertedData.get(dataType);
        if (list == null)
        {
            list = new ArrayList<HealthData>();
            insertedData.put(dataType, list);
        }
        return list;
    }

    public interface ConnectionListener
    {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    /** The stand-in S Health service: it accepts every connection. */
    private static class LocalHealthService extends IHealth.Stub
    {
        @Override
        public Bundle getConnectionResult(String packageName, int sdkVersion)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("result", -1);
            bundle.putString("socketKey", UUID.randomUUID().toString());
            return bundle;
        }
    }
}
