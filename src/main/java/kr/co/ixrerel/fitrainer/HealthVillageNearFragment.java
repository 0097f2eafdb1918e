/*
 * Shows a grid of users near the device's current location. onCreateView wires up the grid and
 * calls findLocation, which waits for one fix from GPS or the network provider. That first fix
 * unregisters the listener, stores it in currLoc and BaseActivity, and calls loadNear. loadNear
 * searches with options saved in preferences, rebuilds profileDataList sorted nearest first, and
 * refreshes GridAdapter. The adapter, the click listener and the comparator all read the shared
 * profileDataList and currLoc.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.SearchOptionData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthVillageNearFragment extends BaseFragment {
    /**
     * Reassigned on every onCreateView, so it points to the most recently created instance.
     */
    public static HealthVillageNearFragment self;
    public BaseActivity activity;
    private View rootView;
    
    private GridView gridView;
    private GridAdapter adapter;
    private ArrayList<ProfileData> profileDataList = new ArrayList<ProfileData>();
    
    /**
     * Non-null only while a request is still waiting for its first fix; onLocationChanged clears
     * it once the fix is handled.
     */
    private LocationListener locationListener;
    private LocationManager locationManager;
    private Location currLoc;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = this;
        activity = (BaseActivity)this.getActivity();
        
        rootView = inflater.inflate(R.layout.fragment_healthvillage_near, container, false);
        gridView = (GridView)rootView.findViewById(R.id.hv_near_grid);

        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(itemClickListener);

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        findLocation();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A fix still awaited when the screen goes is no longer listened for.
        if(locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes profileDataList directly, and the grid shows that list in the
            // same order.
            String userId = profileDataList.get(position).id;
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("userid", userId);
            startActivity(intent);
        }
    };

    public class GridAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public GridAdapter() {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return profileDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return profileDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener uses the position, not this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Recycled cells are reused as they are, so every field is set again below for the
                // current position.
                convertView = inflater.inflate(R.layout.view_grid, null);
            }
            
            ImageView image = (ImageView)convertView.findViewById(R.id.grid_image);
            String imgUrl = profileDataList.get(position).profileImageThumb;
            if(imgUrl != null) 
                ImageLoader.getInstance().displayImage(imgUrl, image);

            ImageView icon = (ImageView)convertView.findViewById(R.id.grid_trainer_icon);
            if(profileDataList.get(position).isTrainer)
                icon.setVisibility(View.VISIBLE);
            else
                icon.setVisibility(View.GONE);
            
            Location loc = profileDataList.get(position).location;
            // Location.distanceTo gives metres. Rows only exist after loadNear has run, and
            // loadNear returns early unless currLoc is set.
            double distance = currLoc.distanceTo(loc);
            TextView textDistance = (TextView)convertView.findViewById(R.id.grid_distance);
            Log.d(position+" distance:"+distance);
            // From 1000 m up, the value is divided by 1000 and truncated, so 2750 m shows "2km".
            // Below that, it is cut down to a multiple of ten, so 437 m becomes 43.7, then 43,
            // then 430, and shows "430m".
            if(distance >= 1000.0){ // km            
                distance = distance/1000;
                textDistance.setText((int)distance+"km");
            } else {
                distance = ((int)(distance/10))*10;
                textDistance.setText((int)distance+"m");                
            }
            return convertView;
        }
    }
    
    /**
     * GPS is preferred and the network provider is the fallback. Updates need at least 5000 ms and
     * 5000 m between them. The loading indicator shown here is hidden in loadNear's callbacks.
     * With neither provider enabled, any loading indicator is hidden, a toast is shown and no
     * search runs.
     */
    public void findLocation() {

        // A request still waiting for its first fix is replaced, not left running.
        if(locationListener != null)
            locationManager.removeUpdates(locationListener);
        // A new listener for each request, so one that has been removed is never registered again.
        locationListener = new MyLocationListener();

        // Only one provider is ever registered per call, even when both are enabled.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Util.showLoading(activity);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 5000, locationListener);
        } else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            Util.showLoading(activity);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 5000, locationListener);
        } else {
            // The search button shows the loading indicator before calling this.
            Util.hideLoading(activity);
            Util.makeToast(activity, R.string.error_no_gps, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles only the first fix; the other provider callbacks do nothing.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            try {
                // Unregistering before anything else means later fixes from the 5000 ms / 5000 m
                // schedule never trigger another search. Any exception is caught and printed, so a
                // failure in loadNear does not reach the location framework.
                locationManager.removeUpdates(locationListener);

                Log.i("===================== Location Changed");
                currLoc = loc;
                BaseActivity.setLocation(loc);
                loadNear();
                
                // Cleared so that onDestroyView and the next findLocation have no listener left to
                // remove.
                locationListener = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
    
    public void loadNear(){
        // loadNear is public, so it can be called before any fix has arrived; in that case only a
        // toast is shown.
        if(currLoc == null){
            Util.makeToast(activity, R.string.error_no_gps, Toast.LENGTH_LONG).show();
            return;
        }

        SearchOptionData option = SearchOptionData.getFromPreference(activity);
        
        APIWrapper api = APIWrapper.getInstance(activity);

        api.searchUsersNear(currLoc, option, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // On error, the list and grid keep whatever they showed before.
                Util.hideLoading(activity);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(activity);
                // Cleared first, so each response replaces the list instead of adding to it. A
                // JSONException stops the loop; the entries added before it stay in the list,
                // unsorted, and the adapter is not notified.
                profileDataList.clear();
                try {
                    JSONObject result = jsonResponse.getJSONObject("result");
                    JSONArray arr = result.getJSONArray("data");
                    for(int i=0; i<arr.length(); i++){
                        JSONObject json = arr.getJSONObject(i);
                        ProfileData profileData = new ProfileData();
                        profileData.parseJson(json);
                        profileDataList.add(profileData);
                    }
                    // Sorts nearest first.
                    Collections.sort(profileDataList, new Comparator<ProfileData>() {
                        @Override
                        public int compare(ProfileData lhs, ProfileData rhs) {
                            Location loc1 = lhs.location;
                            Location loc2 = rhs.location;

                            // The comparator uses the same distanceTo metric as getView, so cells
                            // appear in order of the distance they display. Double.compare puts
                            // equal distances together without breaking the sort's contract.
                            double distance1 = currLoc.distanceTo(loc1);
                            double distance2 = currLoc.distanceTo(loc2);
                            
                            return Double.compare(distance1, distance2);
                        }
                    });
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
