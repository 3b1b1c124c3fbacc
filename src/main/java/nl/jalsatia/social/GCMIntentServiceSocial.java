/*
 * Handles GCM pushes and turns them into notifications, a stored flag or a cart refresh, and keeps
 * the social server's registration in step with GCM's callbacks. onMessage dispatches on the
 * "action" extra, and any other value is ignored. Information and message pushes each build a
 * notification whose tap opens MainActivity in the runtime class's package. New registration ids
 * are forwarded to GCMHelper.sendSocialRegistration, which also stores the id that onUnregistered
 * later reads back from shared preferences.
 */
package nl.jalsatia.social;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.network.PostAsyncTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentServiceSocial extends GCMBaseIntentService {
	public GCMIntentServiceSocial() {
		super(Constants.GCM_SENDER_ID);
	}

	/**
	 * GCM errors are ignored; nothing is logged or retried.
	 */
	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String action = intent.getStringExtra("action");
		if ("new_information_available".equals(action)) {
			notifyNewInformation(intent);
		} else if ("registered".equals(action)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			// Set when the social server confirms the registration through a push with action
			// "registered".
			editor.putBoolean("gcmRegisteredAtSocialServer", true);
			editor.commit();
		} else if ("message".equals(action)) {
			notifyNewMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
		} else if ("update-cart".equals(action)) {
			// The cart is refreshed only when getInstance returns an existing manager; otherwise
			// the push has no effect.
			CartManager cartManager = CartManager.getInstance(null);
			if (cartManager != null) {
				cartManager.refresh();
			}
		}
	}
	
	@Override 
	protected void onRegistered(Context context, String id) {

		// The new id goes to the server, and sendSocialRegistration also stores it for a later
		// unregister.
		GCMHelper.sendSocialRegistration(getApplicationContext(), id);
	}
	
	@Override
	protected void onUnregistered(Context context, String idNotFilled) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PostAsyncTask task = new PostAsyncTask("servlet/registration", null, getApplicationContext());
        JSONObject json = new JSONObject();

		// Uses the id saved at registration instead of the callback argument; when none was saved,
		// nothing is sent.
		String regId = settings.getString("gcmRegistrationId", null);
		if (regId != null && regId.length() > 0) {
	    	try {
	    		json.put("action", "unregister");
				json.put("id", regId);
				json.put("deviceId", settings.getString("deviceId", null));
				json.put("branchId", settings.getInt("branchId", 0));
				json.put("type", "gcm");
			} catch (JSONException e) {
				// A JSON error is only printed, and the request is still sent with the fields put
				// so far.
				e.printStackTrace();
			}
	    	task.execute(json);
		}
	}
	
	private void notifyNewInformation(Intent incomingIntent) {
		// A missing or non-numeric "id" extra makes parseInt throw, and no notification is shown.
		final int informationId = Integer.parseInt(incomingIntent.getStringExtra("id"));
		String informationType = incomingIntent.getStringExtra("type");
		
		String ticker = "Nieuwe informatie";
		// Any type other than "information", including a missing one, gets the news ticker.
		if (!"information".equals(informationType)) {
			ticker = "Nieuws";
		}
		
		// With a "text" extra, the title is "description" and the body is "text"; without one, the
		// title is the ticker and the body is "description". For example, type "news" with only a
		// description gives title "Nieuws" and that description as body.
		String informationDescription = ticker;
		if (incomingIntent.hasExtra("text")) {
			informationDescription = incomingIntent.getStringExtra("description");
		}
		
		String informationText = incomingIntent.getStringExtra("description");
		if (incomingIntent.hasExtra("text")) {
			informationText = incomingIntent.getStringExtra("text");
		}
		
		String imageIdString = incomingIntent.getStringExtra("imageId");
		int imageId = 0;
		// A missing or empty imageId leaves 0, which selects the launcher-icon path below.
		if (imageIdString != null && imageIdString.length() > 0) {
			imageId = Integer.parseInt(imageIdString);
		}
		
	    
	    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	    final NotificationCompat.Builder builder  = new NotificationCompat.Builder(this)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notification_small)		    
		    .setColor(getResources().getColor(R.color.colorAccent))
			.setContentTitle(informationDescription)
			.setContentText(informationText)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(informationText))
		    .setSound(soundUri);
	    final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

	    Class<?> mainActivityClass = null;
        try {
			// Uses the runtime class's package. For nl.lanritix.GCMIntentService this resolves
			// nl.lanritix.MainActivity.
			mainActivityClass = Class.forName(getClass().getPackage().getName()+".MainActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	    
        Intent intent = new Intent(getApplicationContext(), mainActivityClass);
	    // Putting the id in the action keeps intents for different items from being equal, so
	    // getActivity with flags 0 returns a separate PendingIntent instead of one that reuses
	    // another item's "id" extra.
	    intent.setAction("ShowInformation"+informationId);
	    intent.putExtra("id", informationId);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
	    builder.setContentIntent(pendingIntent);		
	    		
    	// Because clicking the notification opens a new ("special") activity, there's
    	// no need to create an artificial back stack.
    	
	    if (imageId == 0) {
	        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
			builder.setLargeIcon(bitmap);

			// The information id doubles as the notification id, so a later push for the same item
			// replaces the one shown.
			notificationManager.notify(informationId, builder.build());
	    }
	    else {
		    // With an image, the notification is posted only when the download calls back; a null
		    // bitmap still posts it without a large icon.
		    RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
				@Override
				public void update(Object data) {
					Bitmap bitmap = (Bitmap)data;
					 if (bitmap != null) {
						 builder.setLargeIcon(bitmap);
					 }
					 
					 notificationManager.notify(informationId, builder.build());
				}
			}, this);
			// Requests the image at 70 dp converted to pixels for this screen.
			task.setRequest(imageId, ViewHelper.scaleDPtoPixel(this, 70));
			task.execute();			    	
	    }
	}
	
	private void notifyNewMessage(String title, String message) {
		
	    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	    final NotificationCompat.Builder builder  = new NotificationCompat.Builder(this)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notification_small)		    
		    .setColor(getResources().getColor(R.color.colorAccent))
			.setContentTitle(title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		    .setSound(soundUri);
	    
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(bitmap);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

	    Class<?> mainActivityClass = null;
        try {
			mainActivityClass = Class.forName(getClass().getPackage().getName()+".MainActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	    
	    // A random id in [0, Integer.MAX_VALUE), so each message gets its own notification instead
	    // of replacing the previous one.
	    int notificationId = (int)(Math.random() * Integer.MAX_VALUE);
        Intent intent = new Intent(getApplicationContext(), mainActivityClass);
	    // The random id in the action keeps each message's PendingIntent distinct, so a tap opens
	    // with that message's title and text.
	    intent.setAction("ShowMessage"+notificationId);
	    intent.putExtra("id", notificationId);
	    intent.putExtra("message",  message);
	    intent.putExtra("title",  title);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
	    builder.setContentIntent(pendingIntent);					    	

	    notificationManager.notify(notificationId, builder.build());
	}
}
