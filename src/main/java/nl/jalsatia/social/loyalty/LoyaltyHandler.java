/*
 * Keeps earned loyalty points on the device and uploads them to the server. onLoyaltyAvailable
 * records a new earning in the local loyalty table, optionally shows a notification, and then
 * sends every stored row. sendLoyaltyToServer posts one request per row and deletes a row when the
 * server answers "ok" or reports the data as a duplicate. Rows stay in the table until then, so
 * getLocalTotal sums exactly the points the server has not yet confirmed. Each method opens
 * DatabaseManager and closes it in a finally block.
 */
package nl.jalsatia.social.loyalty;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyHandler {

    /**
     * Records one earning of loyaltyAmount points for targetId, with the current time.
     */
    public static void onLoyaltyAvailable(final Context context, int targetId, int loyaltyAmount, boolean loyaltyNotify, String loyaltyNotifyTitle, String loyaltyNotifyDescription) {

        DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("loy_targetId", targetId);
            contentValues.put("loy_amount", loyaltyAmount);
            // Epoch milliseconds of when the points were recorded; sent to the server as
            // "datetime".
            contentValues.put("loy_datetime", Calendar.getInstance().getTimeInMillis());
            databaseManager.getLoyalty().insert(contentValues);

            if(loyaltyNotify){
                // The notification is raised only after the insert succeeded, since an insert
                // exception skips to the catch.
                onLoyaltyNotify(context, targetId, loyaltyAmount, loyaltyNotify, loyaltyNotifyTitle, loyaltyNotifyDescription);
            }
        }
        catch(Exception ex){
            L.e("LoyaltyHandler.onLoyaltyAvailable error", ex, "Loyalty");
        }
        finally {
            databaseManager.close();
        }

        // Runs outside the try block, so the upload of earlier stored rows is still attempted even
        // if this insert failed.
        sendLoyaltyToServer(context);
    }

    /**
     * Sums the amounts of all stored rows; returns 0 if the query throws.
     */
    public static long getLocalTotal(final Context context) {
        long amount = 0;

        DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
        try {
            amount = databaseManager.getLoyalty().sumAmount();
        }
        catch(Exception ex){
            L.e("LoyaltyHandler.onLoyaltyAvailable error", ex, "Loyalty");
        }
        finally {
            databaseManager.close();
        }

        return amount;
    }

    /**
     * Every stored row is posted each time this runs, and a row is kept until a response removes
     * it. Three stored rows mean three POSTs, and a row whose request failed goes out again on a
     * later call.
     */
    public static void sendLoyaltyToServer(final Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
        try {
            JSONArray loyaltyJsonFromDbArray = databaseManager.getLoyalty().allJson();
            JSONObject json;
            for (int i = 0; i < loyaltyJsonFromDbArray.length(); i++) {
                // Final so the response handler can read this row's id when deleting it.
                final JSONObject loyaltyFromDb = loyaltyJsonFromDbArray.getJSONObject(i);
                json = new JSONObject();
                json.put("action", "loyalty");
                json.put("gcmId", settings.getString("gcmRegistrationId", null));
                json.put("deviceId", settings.getString("deviceId", null));
                // The companyId preference is sent as ownerAddressId, with 0 when it is absent.
                json.put("ownerAddressId", settings.getInt("companyId", 0));
                json.put("targetId", loyaltyFromDb.getInt("targetId"));
                json.put("amount", loyaltyFromDb.getInt("amount"));
                json.put("datetime", loyaltyFromDb.getLong("datetime"));

                PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/loyalty", new RequestDataHandler() {

                    @Override
                    public void update(Object data) {

                        JSONObject jsonObject = (JSONObject)data;

                        // The handler opens the database itself, because the outer instance is
                        // closed in the finally block below, which may run before any response
                        // arrives.
                        final DatabaseManager db = DatabaseManager.getInstanceAndOpen(context);
                        try {
                            if (jsonObject != null) {
                                try {
                                    // The result was received
                                    if (jsonObject.has("status")) {
                                        // All ok
                                        if ("ok".equals(jsonObject.getString("status"))) {
                                            // Once deleted, the accepted row no longer counts in
                                            // getLocalTotal and is not sent again.
                                            db.getLoyalty().deleteById(loyaltyFromDb.getInt("id"));
                                            db.getLoyalty().removeDeleted();
                                        }
                                        // An error occured, but if duplicate data, we may clean them
                                        else if ("error".equals(jsonObject.getString("status"))) {
                                            // A DUPLICATE_DATA error means the server already
                                            // holds this record, so the row is dropped to stop it
                                            // from being resent. Any other error keeps the row for
                                            // a later retry.
                                            if(jsonObject.has("error") && "DUPLICATE_DATA".equals(jsonObject.getString("error"))) {
                                                db.getLoyalty().deleteById(loyaltyFromDb.getInt("id"));
                                                db.getLoyalty().removeDeleted();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    L.e("onLoyaltyAvailable PostAsyncWithResponseTask exception", e, "Loyalty");
                                }
                            }
                        } finally {
                            // Always close the database
                            db.close();
                        }
                    }
                }, context, true, true);
                task.execute(json);
            }
        } catch(Exception ex){
            L.e("LoyaltyHandler.onLoyaltyAvailable error", ex, "Loyalty");
        } finally {
            databaseManager.close();
        }
    }

    /**
     * The title defaults to the app's label and the text to a standard sentence. In a custom
     * description, "%aantal%" is replaced by the amount, so "Je kreeg %aantal% punten" with 5
     * becomes "Je kreeg 5 punten".
     */
    private static void onLoyaltyNotify(final Context context, int targetId, int loyaltyAmount, boolean loyaltyNotify, String loyaltyNotifyTitle, String loyaltyNotifyDescription) {
        int stringId = context.getApplicationInfo().labelRes;
        String appName = context.getString(stringId);

        String title = appName;
        if(null != loyaltyNotifyTitle)
        {
            title = loyaltyNotifyTitle;
        }

        String messageText = "U heeft " + loyaltyAmount + " punten gespaard";
        if(null != loyaltyNotifyDescription)
        {
            messageText = loyaltyNotifyDescription.replaceAll("%aantal%", ""+loyaltyAmount);
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.loyalty)
                .setLargeIcon(icon)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(messageText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                .setSound(alarmSound);

        Class<?> mainActivityClass = null;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        try {
            // The activity to open is named by the "mainclass" preference; if that class cannot be
            // found, the error is logged and the class stays null.
            mainActivityClass = Class.forName(settings.getString("mainclass", null));
        } catch (ClassNotFoundException e) {
            L.e("onLoyaltyNotify getMainClass + [" + settings.getString("mainclass", null) + "]", e);
        }

        Intent loyaltyIntent = new Intent(context, mainActivityClass);
        // A random id serves as the notification id and as part of the action. Because the action
        // differs, each intent is distinct, so PendingIntent.getActivity with request code 0
        // creates a new pending intent instead of returning the previous one.
        int id = (int) (Integer.MAX_VALUE * Math.random());

        loyaltyIntent.setAction("ShowLoyalty" + id);
        loyaltyIntent.putExtra("loyaltyNotification", true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pi = PendingIntent.getActivity(context, 0, loyaltyIntent, 0);

        Notification notification =
                builder.setContentIntent(pi)
                        .build();

        notificationManager.notify(id, notification);
    }
}
