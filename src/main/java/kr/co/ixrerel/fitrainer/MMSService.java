/*
 * Registers an MMS receiver for WAP push intents with the MMS message type, and keeps it
 * registered for as long as the service exists.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import kr.co.ixrerel.fitrainer.util.Log;

/**
 * Listens for incoming MMS (WAP push of the MMS type) for as long as the service exists.
 */
public class MMSService extends Service {

    private MMSReceiver mMMSreceiver;
    private IntentFilter mIntentFilter;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mMMSreceiver = new MMSReceiver();
        
        // Matches only the WAP push action whose data type is the MMS message MIME type.
        mIntentFilter = IntentFilter.create("android.provider.Telephony.WAP_PUSH_RECEIVED", "application/vnd.wap.mms-message");
        
        registerReceiver(mMMSreceiver , mIntentFilter );

        Log.i("MMSService started");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the registration in onCreate so the receiver does not outlive the service.
        unregisterReceiver(mMMSreceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when it is started.
        return null;
    }

}
