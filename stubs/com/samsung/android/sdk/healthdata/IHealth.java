// Stand-in for the Samsung Health SDK's binder interface to the S Health service
// (com.samsung.android.sdk.healthdata.IHealth), which no registry serves. Only what
// HealthServiceConnection calls. The stand-in service always lives in this process.
package com.samsung.android.sdk.healthdata;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

interface IHealth extends IInterface
{
    /** "result" is the connection result code (-1 connected), "socketKey" the session key. */
    Bundle getConnectionResult(String packageName, int sdkVersion) throws RemoteException;

    abstract class Stub extends Binder implements IHealth
    {
        private static final String DESCRIPTOR = "com.samsung.android.sdk.healthdata.IHealth";

        Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        static IHealth asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            // A binder from another process gives null here, where a generated AIDL stub wraps it
            // in a proxy.
            return (IHealth) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
