/*
 * Starts screens in one of two ways: by a string key shown in BasePortraitActivity, or by a
 * Fragment class shown in GenericFragmentActivity. The keys "newslist" and "infolist" become
 * "informationlist" with a "type" extra, and "web" falls back to the stored webtabUrl. An optional
 * String or Integer value is sent as the "id" extra; values of other types are dropped.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FragmentHelper {
    
    
    public static void startActivity(String activity, Context context) {
        
        startActivity(activity, context, null);
    }
    
    /**
     * A null or blank key such as "   " starts nothing; any other unknown key is still passed to
     * BasePortraitActivity as is.
     */
    public static void startActivity(String activity, Context context, Object value) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        if("newslist".equals(activity)) {

            startActivityWithType("informationlist", context, "news");
        }
        else if("infolist".equals(activity)) {

            startActivityWithType("informationlist", context, "information");
        }
        else if(activity == null || activity.trim().length() == 0) {
            
            // do nothing
        }
        else {

            Intent intent = new Intent(context, BasePortraitActivity.class);
            intent.putExtra("activity", activity);
            
            if("web".equals(activity) && value == null) {

                // Used only when no value was given; if webtabUrl is not stored, value stays null
                // and no "id" extra is added.
                value = sharedPrefs.getString("webtabUrl", null);
            }
            
            // Only String and Integer reach the intent, so a Long, for example, is silently left
            // out.
            if(value instanceof String) {
                intent.putExtra("id", (String) value);
            }
            else if(value instanceof Integer) {
                intent.putExtra("id", (Integer) value);
            }
            context.startActivity(intent);
        }
    }

    
    /**
     * Puts the fragment key under "activity" and the type under "type", with no "id" extra.
     */
    public static void startActivityWithType(String fragment, Context context, String type) {
        
        Intent intent = new Intent(context, BasePortraitActivity.class);
        intent.putExtra("activity", fragment);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
    
    
    public static void startActivity(Class<? extends Fragment> fragment, Activity activity) {
        
        startActivity(fragment, activity, null);
    }

    /**
     * Passes the fragment's fully qualified class name under "class", with the same String or
     * Integer rule for "id".
     */
    public static void startActivity(Class<? extends Fragment> fragment, Context context, Object value) {

        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("class", fragment.getName());
        if(value instanceof String) {
            intent.putExtra("id", (String) value);
        }
        else if(value instanceof Integer) {
            intent.putExtra("id", (Integer) value);
        }
        context.startActivity(intent);
        
    }
    
    public static void startActivityForResult(Class<? extends Fragment> fragment, Activity activity, int requestCode) {

        startActivityForResult(fragment, activity, requestCode, null);
    }

    /**
     * The result comes back to the given activity's onActivityResult with requestCode.
     */
    public static void startActivityForResult(Class<? extends Fragment> fragment, Activity activity, int requestCode, Object value) {

        Intent intent = new Intent(activity, GenericFragmentActivity.class);
        intent.putExtra("class", fragment.getName());
        if(value instanceof String) {
            intent.putExtra("id", (String) value);
        }
        else if(value instanceof Integer) {
            intent.putExtra("id", (Integer) value);
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
