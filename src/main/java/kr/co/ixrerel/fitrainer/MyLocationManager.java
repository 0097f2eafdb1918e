/*
 * Obtains a single device location fix and reports the outcome through an OnFindLocationListener.
 * findLocation clears the last fix, asks each enabled provider (GPS, network) for one update, and
 * starts a 10-second timer. The first fix stores the location, cancels any remaining request and
 * calls onFindLocation, while the timer calls onTimeout only if no fix has arrived. With neither
 * provider enabled, onNoProviderAvailable is called at once. One shared instance is kept in a
 * static field.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import kr.co.ixrerel.fitrainer.util.Log;

public class MyLocationManager {
	private Context context;
	/**
	 * Set by every constructor call, so constructing directly replaces the instance that
	 * getInstance returns.
	 */
	private static MyLocationManager instance;	
	private LocationManager locationManager;
	private Location currLoc;
	private LocationListener locationListener;
	private OnFindLocationListener callback;
	
	public MyLocationManager(Context context) {
		MyLocationManager.instance = this;
		this.context = context;
		if(locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	/**
	 * Registering a callback also starts a lookup at once.
	 */
	public void setOnFindLocationListener(OnFindLocationListener callback) {
		this.callback = callback;
		findLocation();
	}
	
	/**
	 * The context is used only when no instance exists yet; later calls return the existing one
	 * unchanged.
	 */
	public static MyLocationManager getInstance(Context context) {
		if(MyLocationManager.instance == null) {
			MyLocationManager.instance = new MyLocationManager(context);
		}
		return MyLocationManager.instance;
	}
	
	/**
	 * Must run on a thread with a Looper, because the timeout Handler is created on the calling
	 * thread.
	 */
	public void findLocation() {		
		// Cleared first so getCurrentLocation returns null while a lookup runs, and so the timer
		// below can tell whether a fix came.
		currLoc = null;

		if(locationListener == null) {
			locationListener = new MyLocationListener();
		}
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if(!(gps_enabled || network_enabled)) {
		   if(callback != null) { callback.onNoProviderAvailable(); }
		} else {
			try {
				// A null Looper delivers the fix on the calling thread's Looper. Only enabled
				// providers are asked: one that the device lacks would throw.
				if(gps_enabled) { locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null); }
				if(network_enabled) { locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null); }
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// Give up after 10 seconds if no location has arrived
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// A fix leaves currLoc non-null, so this branch runs only when none arrived
					// within 10000 ms.
					if(currLoc == null && callback != null) {
						locationManager.removeUpdates(locationListener);
						callback.onTimeout();
					}
				}
			}, 10000);
		}
	}
	
	public Location getCurrentLocation() {
		return currLoc;
	}
	
    private class MyLocationListener implements LocationListener {
	    public void onLocationChanged(Location loc) {
	    	try {
	    		// Removing the listener cancels its requests to both providers, so only the first
	    		// fix reaches the callback.
	    		locationManager.removeUpdates(locationListener);
		    	Log.i("=============================== Location Changed");
		        currLoc = loc;
		        // Dropped so the next findLocation builds a fresh listener.
		        locationListener = null;
		        if(callback != null) { callback.onFindLocation(currLoc); }
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    public void onProviderDisabled(String provider) {}
	    public void onProviderEnabled(String provider) {}
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
	
	/**
	 * Callbacks arrive on the thread that called findLocation, since both the updates and the
	 * timer use its Looper.
	 */
	public static interface OnFindLocationListener {
		public void onFindLocation(Location loc);
		public void onTimeout();
		public void onNoProviderAvailable();
	}
}
