/*
 * Keeps one shared connection to the Samsung Health data store and writes weight, blood pressure
 * and blood glucose readings to it. getInstance must run first. On its first call it stores the
 * context, collects write-permission keys for the three data types, initializes the health data
 * service and creates the store bound to the connection listener. connectService then stores the
 * caller's Handler and either starts connecting or, if already connected, reports MSG_CONNECTED at
 * once. On connection the listener registers the local device, checks or requests the permissions
 * and reports MSG_CONNECTED or MSG_FAILED through that Handler. Each insert method builds one
 * record stamped with the local device UUID and only logs the asynchronous result.
 */
package kr.co.ixrerel.fitrainer.shealth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kr.co.ixrerel.fitrainer.R;
import kr.co.ixrerel.fitrainer.util.Log;

/**
 * getInstance creates the single object. Its methods reach the shared fields through instance,
 * which is the same object as this.
 */
public class SHealthHandler {

    public static final int MSG_CONNECTED = 1;
    public static final int MSG_FAILED = 2;

    private Context mContext;
    private Handler mHandler;
    private HealthDataStore mStore;
    /**
     * getInstance fills this with write keys for weight, blood glucose and blood pressure. The
     * same set is checked, and requested if needed, on each connection.
     */
    private Set<HealthPermissionManager.PermissionKey> mPermissionKeys = new HashSet<HealthPermissionManager.PermissionKey>();
    private HealthDataService healthDataService;
    private static SHealthHandler instance;
    /**
     * Set true as soon as the store connects, before permissions are settled, and set false on
     * disconnect.
     */
    private boolean connected;

    /**
     * Callbacks triggered by mStore.connectService(). Each outcome is reported to whichever
     * Handler the latest connectService call stored.
     */
    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.i("SHealthHandler ConnectionListener onConnected");
            instance.connected = true;
            // The local device is registered before permissions are checked. This call sits
            // outside the try, so an exception here also skips the permission step.
            registerDevice();   // 기기 등록
            HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
            try {
                Set<HealthPermissionManager.PermissionKey> keySet = mPermissionKeys;
                Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = pmsManager.isPermissionAcquired(keySet);
                // Check whether the permissions that this application needs are acquired
                if (!resultMap.containsValue(Boolean.FALSE)) {
                    // If every key is already granted, success is reported at once with no
                    // permission dialog. Otherwise the request's result arrives later in
                    // mPermissionListener.
                    if (mHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = SHealthHandler.MSG_CONNECTED;
                        // dispatchMessage calls the Handler's handleMessage directly on the
                        // current thread instead of posting the message to its queue.
                        mHandler.dispatchMessage(msg);
                    }
                } else {
                    // Request the write permissions if they are not acquired
                    pmsManager.requestPermissions(keySet).setResultListener(mPermissionListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception while checking or requesting permissions is reported as MSG_FAILED.
                if (mHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = SHealthHandler.MSG_FAILED;
                    mHandler.dispatchMessage(msg);
                }
            }
            // This success toast is shown even when the permission check threw or a permission
            // request is still pending.
            Toast.makeText(mContext, R.string.shealth_connection_success, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            Log.w("SHealthHandler ConnectionListener onConnectionFailed:" + error.getErrorCode());
            // A failed connection leaves connected false, so the next connectService call tries to
            // connect again.
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = SHealthHandler.MSG_FAILED;
                mHandler.dispatchMessage(msg);
            }
            Toast.makeText(mContext, R.string.shealth_connection_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDisconnected() {
            Toast.makeText(mContext, R.string.shealth_disconnection_success, Toast.LENGTH_SHORT).show();
            // Only the flag is cleared here. mHandler is kept and is sent no message.
            connected = false;
        }
    };

    private final HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> mPermissionListener = new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
        @Override
        public void onResult(HealthPermissionManager.PermissionResult result) {
            // Any denied key counts as failure. MSG_CONNECTED is sent only when all three write
            // permissions were granted.
            Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();
            // Notify the handler whether the permissions are acquired
            if (resultMap.containsValue(Boolean.FALSE)) {
                Log.w("Getting Write Permission FAILED");
                if (mHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = SHealthHandler.MSG_FAILED;
                    mHandler.dispatchMessage(msg);
                }
            } else {
                Log.i("Write Permission Acquired");
                if (mHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = SHealthHandler.MSG_CONNECTED;
                    mHandler.dispatchMessage(msg);
                }
            }
        }
    };

    public static SHealthHandler getInstance(Context context) {
        Log.i("SHealthHandler getInstance context=" + context);
        // The context is stored only on the first call. Later calls ignore their argument and
        // return the existing instance.
        if (instance == null) {
            instance = new SHealthHandler();
            instance.mContext = context;
            instance.mPermissionKeys.add(new HealthPermissionManager.PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
            instance.mPermissionKeys.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
            instance.mPermissionKeys.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
            instance.healthDataService = new HealthDataService();
            // A failure to initialize the service is only printed; the store is still created
            // after it.
            try {
                instance.healthDataService.initialize(instance.mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Create a HealthDataStore instance and set its listener
            instance.mStore = new HealthDataStore(instance.mContext, instance.mConnectionListener);
        } else {
            Log.i("mContext=" + instance.mContext);
        }
        return instance;
    }

    /**
     * This replaces any Handler stored earlier, so only the last caller hears later connection
     * events. When not yet connected, the result comes later through the connection listener.
     */
    public void connectService(Handler handler) {
        mHandler = handler;
        if (!instance.connected) {
            // Request the connection to the health data store
            instance.mStore.connectService();
        } else {
            // When already connected, success is reported immediately, without reconnecting or
            // re-checking permissions.
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = SHealthHandler.MSG_CONNECTED;
                handler.dispatchMessage(msg);
            }
        }
    }

    /**
     * Clears the flag and the Handler even if no connection existed, and shows the disconnection
     * toast in either case.
     */
    public void disconnectService() {
        if (instance.connected) {
            instance.mStore.disconnectService();
        }
        instance.connected = false;
        Toast.makeText(mContext, R.string.shealth_disconnection_success, Toast.LENGTH_SHORT).show();
        mHandler = null;
    }

    public boolean isConnected() {
        return instance.connected;
    }

    /**
     * Shared by the three insert methods. It only logs the result, so callers are not told whether
     * a write succeeded.
     */
    private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> mResultListener = new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {
        @Override
        public void onResult(HealthResultHolder.BaseResult result) {
            Log.i("insert result:" + result.toString());
        }
    };

    /**
     * Needs a connected store, because the local device UUID is read from it. Any exception there
     * or in the insert is printed and dropped, and nothing is written.
     */
    public void insertWeight(long time, long offset, double value) {
        // Create an HealthDataResolver instance
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);

        // Create an HealthData instance
        HealthData data = new HealthData();
        // time and offset are stored unchanged as the record's start time and time offset. The
        // other two insert methods do the same.
        data.putLong(HealthConstants.Common.START_TIME, time);
        data.putLong(HealthConstants.Common.TIME_OFFSET, offset);
        data.putDouble(HealthConstants.Weight.WEIGHT, value);

        // Create an HealthDataResolver.InsertRequest instance
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                .setDataType(HealthConstants.Weight.HEALTH_DATA_TYPE)
                .build();

        try {
            HealthDeviceManager manager = new HealthDeviceManager(mStore);
            HealthDevice device = manager.getLocalDevice();
            String uuid = device.getUuid();
            data.setSourceDevice(uuid);

            // Add a HealthData instances to InsertRequest
            request.addHealthData(data);

            // Send the insert request to resolver and get a HealthResultHolder instance in return
            // Add a listener to the result so that you can receive the result
            resolver.insert(request).setResultListener(mResultListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertBloodPressure(long time, long offset, double systolic, double diastolic) {
        // Create an HealthDataResolver instance
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);

        // Create an HealthData instance
        HealthData data = new HealthData();
        data.putLong(HealthConstants.Common.START_TIME, time);
        data.putLong(HealthConstants.Common.TIME_OFFSET, offset);
        data.putDouble(HealthConstants.BloodPressure.SYSTOLIC, systolic);
        data.putDouble(HealthConstants.BloodPressure.DIASTOLIC, diastolic);
        // The stored mean is the plain average of the two pressures: systolic 120 and diastolic 80
        // give 100.
        data.putDouble(HealthConstants.BloodPressure.MEAN, (systolic + diastolic) / 2.0);

        // Create an HealthDataResolver.InsertRequest instance
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                .setDataType(HealthConstants.BloodPressure.HEALTH_DATA_TYPE)
                .build();

        try {
            HealthDeviceManager manager = new HealthDeviceManager(mStore);
            HealthDevice device = manager.getLocalDevice();
            String uuid = device.getUuid();
            data.setSourceDevice(uuid);

            // Add a HealthData instances to InsertRequest
            request.addHealthData(data);

            // Send the insert request to resolver and get a HealthResultHolder instance in return
            // Add a listener to the result so that you can receive the result
            resolver.insert(request).setResultListener(mResultListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertBloodGlucose(long time, long offset, double glucose) {
        // Create an HealthDataResolver instance
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);

        // Create an HealthData instance
        HealthData data = new HealthData();
        data.putLong(HealthConstants.Common.START_TIME, time);
        data.putLong(HealthConstants.Common.TIME_OFFSET, offset);
        // glucose는 mg/dL, shealth에서는 mmol/L로 표시
        data.putFloat(HealthConstants.BloodGlucose.GLUCOSE, (float)glucose/18.0f);
        // The glucose stored above is the input divided by 18, so 90 becomes 5.0. The constant
        // 90001 is written as the measurement type of every reading.
        data.putInt(HealthConstants.BloodGlucose.MEASUREMENT_TYPE, 90001);

        // Create an HealthDataResolver.InsertRequest instance
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                .setDataType(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE)
                .build();

        try {
            HealthDeviceManager manager = new HealthDeviceManager(mStore);
            HealthDevice device = manager.getLocalDevice();
            String uuid = device.getUuid();
            data.setSourceDevice(uuid);

            // Add a HealthData instances to InsertRequest
            request.addHealthData(data);

            // Send the insert request to resolver and get a HealthResultHolder instance in return
            // Add a listener to the result so that you can receive the result
            resolver.insert(request).setResultListener(mResultListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onConnected, so the local device is registered before the insert methods stamp
     * records with its UUID.
     */
    private void registerDevice() {
        HealthDeviceManager manager = new HealthDeviceManager(mStore);
        HealthDevice device = manager.getLocalDevice();
        manager.registerDevice(device);
    }

    private void getCurrentDeviceInfo() {
        HealthDeviceManager manager = new HealthDeviceManager(mStore);
        HealthDevice device = manager.getLocalDevice();
        String uuid = device.getUuid();
    }

    /**
     * Builds a device from customName with a fixed manufacturer, seed and group and tries to
     * register it. Any exception from registration is ignored.
     */
    private void registerDevice(String uuid, String category, String customName) {
        HealthDevice.Builder builder = new HealthDevice.Builder();
        HealthDevice device =
                builder.setModel(customName)
                        .setManufacturer("Samsung")
                        .setDeviceSeed("40:0E:85:A7:ED:28")
                        .setGroup(360001)
                        .build();

        HealthDeviceManager manager = new HealthDeviceManager(mStore);
        try {
            manager.registerDevice(device);
        } catch (Exception e) {
        }
    }
}
