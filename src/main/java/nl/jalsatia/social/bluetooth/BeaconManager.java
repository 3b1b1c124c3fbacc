/*
 * Acts as a process-wide hub for beacon events: a lazily created singleton holds info and loyalty
 * listener lists and passes results to them on the main thread. Scanning code hands it visible
 * info lists, loyalty beacons and proximity hits. It caches the last info list for late listeners,
 * shows a system notification for a fetched info item, prefetches info ids, forwards loyalty data
 * to LoyaltyHandler and posts proximity events to the server. setContext must be called before any
 * method that reaches the network, preferences or notifications, because they all read the stored
 * context.
 */
package nl.jalsatia.social.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyHandler;
import nl.jalsatia.social.network.InformationPrefetcher;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconManager  {
    public interface BeaconInfoListener {
        public void onBeaconInfo(List<JSONObject> beaconJsonList);
    }
    public interface BeaconLoyaltyListener {
        public void onBeaconLoyalty(JSONObject beaconLoyalty);
    }
    /**
     * Created on the first getInstance call and cleared by destroy; the next getInstance after
     * destroy builds a fresh instance with empty listener lists, no cached info and no context.
     */
    private static BeaconManager instance;
    private ArrayList<BeaconInfoListener> infoListeners = new ArrayList<BeaconInfoListener>();
    private ArrayList<BeaconLoyaltyListener> loyaltyListeners = new ArrayList<BeaconLoyaltyListener>();
    /**
     * The most recent list passed to onInfoAvailable, replayed to each newly added info listener;
     * null until the first call.
     */
    private List<JSONObject>lastVisibleInfoList;
    /**
     * Set through setContext and used for preferences, network tasks, notifications and intents,
     * so those calls need it set first.
     */
    private Context context;

    public static BeaconManager getInstance() {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    private BeaconManager() {
    }

    public void destroy() {
        instance = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void  addInfoListener (BeaconInfoListener listener) {
        infoListeners.add(listener);
        // A listener registered after info has already arrived gets the cached list at once, on
        // the caller's thread rather than through the main-thread post.
        if (lastVisibleInfoList != null) {
            listener.onBeaconInfo(lastVisibleInfoList);
        }
    }

    public void removeInfoListener (BeaconInfoListener listener) {
        infoListeners.remove(listener);
    }

    public void  addLoyaltyListener (BeaconLoyaltyListener listener) {
        loyaltyListeners.add(listener);
    }

    public void removeLoyaltyListener (BeaconLoyaltyListener listener) {
        loyaltyListeners.remove(listener);
    }

    public void onInfoAvailable(final List<JSONObject> visibleInfoList) {
        // Cached before the post, so a listener added between this line and the posted run
        // receives the list twice: once from addInfoListener and once from the loop.
        lastVisibleInfoList = visibleInfoList;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable notifyListeners = new Runnable() {
            public void run() {
                // Iterating over a clone lets a failing listener be removed from the real list
                // mid-loop without a ConcurrentModificationException.
                for (BeaconManager.BeaconInfoListener listener : (List<BeaconInfoListener>) BeaconManager.this.infoListeners.clone()) {
                    try {
                        listener.onBeaconInfo(visibleInfoList);
                    }
                    catch (Exception exp) {
                        // A listener that throws is dropped for good and gets no later updates.
                        L.e("onBeaconInfo exception, removing listener", exp, "Beacon");
                        infoListeners.remove(listener);
                    }
                }
            }
        };
        mainHandler.post(notifyListeners);
    }

    public void onInfoNotify(final int infoId) {
        // Fetches the detail for infoId asynchronously; when the handler receives null, no
        // notification is shown.
        RequestJsonAsyncTask infoRequestTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                try {
                    if (data != null) {
                        JSONObject jsonInfo = (JSONObject) data;

                        String text;
                        String title;
                        // The notification title comes from "description" and the body from
                        // "text"; a missing field becomes an empty string rather than failing the
                        // notification.
                        if (jsonInfo.has("description")) {
                            title = jsonInfo.getString("description");
                        }
                        else {
                            title = "";
                        }
                        if (jsonInfo.has("text")) {
                            text = jsonInfo.getString("text");
                        }
                        else {
                            text = "";
                        }
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(BeaconManager.this.context)
                                        .setAutoCancel(true)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setSound(soundUri);

                        // Creates an explicit intent for an Activity in your app
                        Class<?> mainClass = null;
                        try {
                            // The activity to open is found by a class name stored in default
                            // shared preferences under "mainclass".
                            mainClass = Class.forName(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("mainclass", null));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        Intent resultIntent = new Intent(context, mainClass);
                        // Putting infoId in the action makes each intent distinct under
                        // Intent.filterEquals, so with request code 0 and no flags each info item
                        // gets its own PendingIntent instead of reusing one whose "id" extra
                        // belongs to another item.
                        resultIntent.setAction("ShowInformation" + infoId);
                        resultIntent.putExtra("id", infoId);

                        NotificationManager notificationManager =
                                (NotificationManager) BeaconManager.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

                        PendingIntent resultPendingIntent =
                                PendingIntent.getActivity(
                                        BeaconManager.this.context,
                                        0,
                                        resultIntent,
                                        0
                                );
                        builder.setContentIntent(resultPendingIntent);
                        Notification notification = builder.build();

                        // The info id allows updating the notification later on.
                        notificationManager.notify(infoId, notification);
                    }
                }
                catch (Exception e) {
                    // Any failure while building or posting the notification is logged and
                    // swallowed, and no notification appears.
                    L.e("BeaconService prefetchBeaconInfo image error", e, "Beacon");
                }
            }
        }, BeaconManager.this.context);
        infoRequestTask.setRequest("servlet/info?type=detail&id=" + infoId);
        infoRequestTask.execute();
    }

    public void prefetchBeaconInfo(JSONArray jsonBeaconArray) {
        if (jsonBeaconArray != null) {
            // Each element must be an object with an "information" array whose items carry an
            // integer "id"; e.g. [{"information":[{"id":4},{"id":7}]}] prefetches 4 then 7.
            for (int i = 0; i < jsonBeaconArray.length(); i++) {
                try {
                    JSONObject jsonBeacon = jsonBeaconArray.getJSONObject(i);
                    JSONArray jsonInfoArray = jsonBeacon.getJSONArray("information");
                    for (int j = 0; j < jsonInfoArray.length(); j++) {
                        JSONObject jsonInfo = jsonInfoArray.getJSONObject(j);
                        InformationPrefetcher.prefetchInfo(context, jsonInfo.getInt("id"));
                    }
                }
                catch (Exception e) {
                    // Prefetching ends at the first beacon that can't be read.
                    L.e("BeaconService prefetchBeaconInfo error", e, "Beacon");
                    break;
                }
            }
        }
    }

    public void onLoyaltyAvailable(final JSONObject beacon) {
        try {
            // "id", "lAm" and "lNo" are required: a missing or mistyped one throws and skips
            // LoyaltyHandler. "lTi" and "lDe" fall back to null.
            int beaconId = beacon.getInt("id");
            int loyaltyAmount = beacon.getInt("lAm");
            boolean loyaltyNotify = beacon.getBoolean("lNo");
            String loyaltyNotifyTitle;
            if (beacon.has("lTi")) {
                loyaltyNotifyTitle = beacon.getString("lTi");
            }
            else {
                loyaltyNotifyTitle = null;
            }
            String loyaltyNotifyDescription;
            if (beacon.has("lDe")) {
                loyaltyNotifyDescription = beacon.getString("lDe");
            }
            else {
                loyaltyNotifyDescription = null;
            }
            LoyaltyHandler.onLoyaltyAvailable(context,beaconId,loyaltyAmount,loyaltyNotify,loyaltyNotifyTitle,loyaltyNotifyDescription);
        } catch (JSONException e) {
            L.e("onLoyaltyAvailable networkHandler exception", e, "Beacon");
        }
        // Listeners are notified with the raw beacon object even when the parsing above failed.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable notifyListeners = new Runnable() {
            public void run() {
                // Same clone-and-remove pattern as onInfoAvailable: a throwing loyalty listener is
                // logged and unregistered.
                for (BeaconManager.BeaconLoyaltyListener listener : (List<BeaconLoyaltyListener>) BeaconManager.this.loyaltyListeners.clone()) {
                    try {
                        listener.onBeaconLoyalty(beacon);
                    }
                    catch (Exception exp) {
                        L.e("onBeaconLoyalty exception, removing listener", exp, "Beacon");
                        loyaltyListeners.remove(listener);
                    }
                }
            }
        };
        mainHandler.post(notifyListeners);
    }

    public void onProximityAvailable(JSONObject jsonBeacon) {
        try {
            //Get settings
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            //Create json
            JSONObject jsonDeviceInfo = new JSONObject();
            // Missing preferences fall back to a null deviceId and to 0 for companyId and
            // branchId; datetime is the current time in epoch milliseconds.
            jsonDeviceInfo.put("action", "proximity");
            jsonDeviceInfo.put("deviceId", settings.getString("deviceId", null));
            jsonDeviceInfo.put("companyId", settings.getInt("companyId", 0));
            jsonDeviceInfo.put("branchId", settings.getInt("branchId", 0));
            jsonDeviceInfo.put("targetId", jsonBeacon.getInt("id"));
            jsonDeviceInfo.put("datetime", Calendar.getInstance().getTimeInMillis());

            // The response handler is empty, so the server's reply is ignored and only the request
            // matters.
            PostAsyncWithResponseTask proximityPostTask = new PostAsyncWithResponseTask("servlet/api/loyalty", new RequestDataHandler() {
                @Override
                public void update(Object data) {

                }
            }, context, true, true);
            // toString(3) pretty-prints the JSON with a three-space indent for the log.
            Log.i("Social", "Proximity post: " + jsonDeviceInfo.toString(3));
            proximityPostTask.execute(jsonDeviceInfo);

        } catch (JSONException e) {
            // Reached when the beacon lacks an integer "id" or any put fails; nothing is posted in
            // that case.
            L.e("BeaconManager.onProximityAvailable", e);
        }
    }
}
