/*
 * Follows the device location and, on each accepted fix, requests the catalog items near it,
 * caching the result and pushing it to registered listeners on the main thread. start must run
 * before anything else: it stores the context, feeds the last known network location straight
 * through, then registers a GPS listener throttled to at most one update every five seconds. Each
 * accepted fix starts an asynchronous request whose reply becomes lastVisibleItemList and is
 * delivered to a snapshot of the listener list. A listener added later gets that cached list
 * immediately, and stop removes the GPS listener.
 */
package nl.jalsatia.social.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LocationManager tracks the current location and loads the catalog items
 * near that location for the registered listeners.
 */
public class LocationManager {

    private static LocationManager instance;

    private android.location.LocationManager locationManager;

    private LocationListener locationListener;

    private Context context;

    /**
     * Null until the first catalog reply arrives; it is then replaced wholesale by each reply,
     * even an empty one.
     */
    private List<JSONObject> lastVisibleItemList;

    private ArrayList<LocationItemListener> itemListeners = new ArrayList<>();

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        if(instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * Only clears the static reference; location updates keep running unless stop is called first.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Duplicates are not checked, so adding the same listener twice makes it receive every list
     * twice.
     */
    public void addItemListener(LocationItemListener listener) {
        itemListeners.add(listener);
        if(lastVisibleItemList != null) {
            listener.onLocationItems(lastVisibleItemList);
        }
    }

    public void removeItemListener(LocationItemListener listener) {
        itemListeners.remove(listener);
    }

    public void start(Context context) {
        this.context = context;

        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // During UI screenshot tests no location is read at all, so the catalog is only loaded
            // through later updates.
            if(!Constants.isUITestForScreenshots) {
                int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // The last known network fix is passed to the private handler directly,
                    // bypassing the five-second throttle of the GPS listener below.
                    Location location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        onLocationChanged(location);
                    }
                }
            }
        } catch (Exception exp) {
            Log.w("Social", "Last known location warning", exp);
        }

        locationListener = new LocationListener() {

            private static final long MINIMUM_INTERVAL = 5000;

            // Starts at 0, so the first GPS fix always passes. With fixes at t, t+3000 and t+6000
            // ms, only t and t+6000 reach the catalog request; a fix exactly 5000 ms later is also
            // dropped because the test is strict.
            private long millisSinceUpdate;

            @Override
            public void onLocationChanged(Location location) {
                long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

                if (currentTimeInMillis - millisSinceUpdate > MINIMUM_INTERVAL) {
                    millisSinceUpdate = currentTimeInMillis;
                    Log.i("Social", "On location changed");
                    LocationManager.this.onLocationChanged(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        if(!Constants.isUITestForScreenshots) {
            // Location updates
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // Zero minimum time and distance ask for every GPS fix; the listener's own time
                // check does the throttling.
                locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        }
    }

    public void stop() {
        if(locationManager != null) {
            // Nulling the field makes a second stop a no-op; start assigns a new one.
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    private void onLocationChanged(Location location) {
        SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
        boolean catalogFromCompany = settings.getBoolean("catalogFromCompany", false);
        // The request id is the company id when catalogFromCompany is set, otherwise the branch
        // id, with 0 when the preference is missing.
        int id = catalogFromCompany ? settings.getInt("companyId", 0) : settings.getInt("branchId", 0);

        Log.i("Social", "Catalog GPS location: " + location.getLongitude() + " " + location.getLatitude());

        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {

            @Override
            public void update(Object object) {
                JSONObject json = (JSONObject)object;
                try {
                    Log.i("Social", "Catalog GPS JSon: " + json.toString(3));
                } catch (JSONException e) {
                    L.e(e);
                }

                final List<JSONObject> jsonObjectList = new ArrayList<>();

                try {
                    // If "items" is missing or an element is not an object, the list keeps
                    // whatever was gathered before the error and is still cached and delivered.
                    JSONArray jsonArray = json.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        jsonObjectList.add(jsonObject);
                    }
                } catch (JSONException e) {
                    L.e("Gps JSON items", e, "Gps");
                }

                // The cache is set before the post, so a listener added before the notification
                // runs gets the list from addItemListener and once more from the notification.
                lastVisibleItemList = jsonObjectList;

                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable notifyListeners = new Runnable() {
                    @Override
                    public void run() {
                        // Iterating a copy lets listeners add or remove themselves during the
                        // callback, and lets a failing listener be removed from the real list
                        // without disturbing the loop.
                        List<LocationItemListener> itemListenersClone = (List<LocationItemListener>)itemListeners.clone();
                        for(LocationItemListener listener : itemListenersClone) {
                            try {
                                listener.onLocationItems(jsonObjectList);
                            } catch(Exception exp) {
                                L.e("onLocationItems exception, removing listener", exp, "Gps");
                                itemListeners.remove(listener);
                            }
                        }
                    }
                };
                mainHandler.post(notifyListeners);

            }
        }, context);

        // Longitude and latitude go in as their default double strings.
        task.setRequest("servlet/catalog/item?action=list-by-location&id=" + id + "&lon=" + location.getLongitude() + "&lat=" + location.getLatitude());
        task.execute();
    }

    public interface LocationItemListener {
        void onLocationItems(List<JSONObject> jsonObjectList);
    }
}
