/*
 * Binds the health data store to the remote health service. When the platform reports the binding,
 * it stores the wrapped interface on the store and asks the service for a connection result keyed
 * by this app's package name. The result code then decides the next step: post a delayed message
 * to the store's handler, start initialization, call the listener's onConnected, or disconnect.
 */
package com.samsung.android.sdk.healthdata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

final class HealthServiceConnection implements ServiceConnection
{
    private HealthDataStore healthDataStore;

    HealthServiceConnection(HealthDataStore store)
    {
        this.healthDataStore = store;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        Log.d("HealthDataStore", "Service for HealthDataStore is connected");
        // The interface is set on the store first because the call below goes through this field.
        this.healthDataStore.healthService = IHealth.Stub.asInterface(binder);
        Bundle bundle = null;
        try
        {
            bundle = this.healthDataStore.healthService.getConnectionResult(this.healthDataStore.context.getPackageName(), 1001000);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // A RemoteException or a null bundle leaves resultCode at 0, which no case matches, so the
        // default disconnect path runs.
        int resultCode;
        if (bundle != null)
        {
            resultCode = bundle.getInt("result", 0);
            HealthDataStore.socketKey = bundle.getString("socketKey");
        }
        else
        {
            resultCode = 0;
        }
        // Some cases intentionally fall through into the next one
        switch (resultCode)
        {
        // Code -3 posts the bundle to the handler after 2 ms, then falls through into -2, so
        // initialization also starts.
        case -3:
        {
            Log.d("HealthDataStore", "User password popup is required");
            Message message = new Message();
            message.what = resultCode;
            message.setData(bundle);
            this.healthDataStore.handler.sendMessageDelayed(message, 2L);
        }
        case -2:
            Log.d("HealthDataStore", "Wait for HealthDataStore initialization");
            this.healthDataStore.initialize();
            break;
        // Code 7 posts the same kind of message, then falls into -1, so the listener's onConnected
        // also runs.
        case 7:
        {
            Log.d("HealthDataStore", "User password is needed");
            Message message = new Message();
            message.what = resultCode;
            message.setData(bundle);
            this.healthDataStore.handler.sendMessageDelayed(message, 2L);
        }
        case -1:
            if (this.healthDataStore.connectionListener != null)
                this.healthDataStore.connectionListener.onConnected();
            break;
        default:
            // Any other code, 0 included, unbinds and posts an empty message whose what is the
            // code itself.
            Log.d("HealthDataStore", "HealthConnectionErrorResult code : " + resultCode);
            this.healthDataStore.disconnectService();
            this.healthDataStore.handler.sendEmptyMessageDelayed(resultCode, 2L);
            break;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        Log.d("HealthDataStore", "Service for HealthDataStore is disconnected");
        // The reference is cleared before the listener is told, so callbacks already see no
        // service.
        this.healthDataStore.healthService = null;
        if (this.healthDataStore.connectionListener != null)
            this.healthDataStore.connectionListener.onDisconnected();
    }
}
