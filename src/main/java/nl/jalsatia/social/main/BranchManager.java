/*
 * Loads the chosen company's and branch's settings from the server, saves them into the default
 * shared preferences, and tells registered listeners when each arrives, through one shared
 * manager. refresh() asks for company info for the stored companyId, and the JSON reply is read in
 * update(). Any reply with a "branches" key counts as company info; anything else counts as branch
 * info. Company info settles which branch to use: a single branch is stored at once, while several
 * need a stored id that is still listed or a choice in the selection dialog, and only then is
 * branch info requested. setContext, and setActivity for the dialog, must be called before refresh
 * or any method that reads preferences.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DialogListener;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the handler of each RequestJsonAsyncTask it starts, and update() is where the
 * JSON replies are read.
 */
public class BranchManager implements RequestDataHandler {

    
    
    /**
     * Created on the first getInstance call and set back to null by destroy, so the next
     * getInstance builds a fresh manager with no context, listeners or cached info.
     */
    private static BranchManager instance;
    
    
    
    /**
     * Used for every preference read and every request task, so setContext must run before
     * refresh, the id getters or the dialog.
     */
    private Context context;
    /**
     * Only used to reach the FragmentManager that shows the branch selection dialog.
     */
    private Activity activity;


    /**
     * Notified with each new company object; both lists are copied before each notification loop,
     * so a listener may add or remove itself during its callback.
     */
    private ArrayList<CompanyListener> companyListeners = new ArrayList<CompanyListener>();
    private ArrayList<BranchListener> branchListeners = new ArrayList<BranchListener>();
    
    /**
     * Last reply that held a "branches" key; null until the first one arrives, and read by
     * getBranchCount and by addCompanyListener to replay it.
     */
    private JSONObject lastCompanyInfo;
    /**
     * Last reply without "branches"; backs getBranchInfoString, getBranchName and the replay in
     * addBranchListener.
     */
    private JSONObject lastBranchInfo;
    

    
    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private BranchManager() {
        
    }
    
    public static BranchManager getInstance() {

        if(instance == null) {
            instance = new BranchManager();
        }
        return(instance);
    }
    
    /**
     * Counts the entries of the cached company's "branches" array; gives 0 before any company
     * reply, when the key holds JSON null, or when it is not an array, since optJSONArray returns
     * null then.
     */
    public int getBranchCount() {
        
        int counter = 0;

        if(lastCompanyInfo != null && !lastCompanyInfo.isNull("branches")) {
            
            JSONArray jsonArray = lastCompanyInfo.optJSONArray("branches");
            
            if(jsonArray != null) {
                counter = jsonArray.length();
            }
        }
        return(counter);
    }
    

    /**
     * Stored company id, or 0 when none has been saved; refresh sends this same value.
     */
    public int getCompanyId() {
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return(sharedPrefs.getInt("companyId", 0));

    }
    
    /**
     * Stored branch id, or 0 when none; the refresh flow treats 0 as no branch chosen.
     */
    public int getBranchId() {
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return(sharedPrefs.getInt("branchId", 0));
    }
    
    /**
     * Looks the label up in the cached branch object and falls back to value when no branch info
     * is cached or the key is missing. For example, getBranchInfoString("phone", "-") gives "-"
     * before the first branch reply. optString turns non-string values into text, so a number 12
     * comes back as "12".
     */
    public String getBranchInfoString(String label, String value) {
        
        String branchInfo = value;
        
        if(lastBranchInfo != null) {
            
            branchInfo = lastBranchInfo.optString(label, value);
        }
        return(branchInfo);
    }
    
    /**
     * Empty string until a branch reply with a "name" key has arrived.
     */
    public String getBranchName() {
        
        String branchName = "";
        
        if(lastBranchInfo != null) {
            
            branchName = lastBranchInfo.optString("name", "");
        }
        return(branchName);
    }
    
    /**
     * Only drops the static reference; this object keeps its listeners and cached JSON, so code
     * still holding it sees the old state while getInstance hands out a new manager.
     */
    public void destroy() {

        instance = null;
    }


    public void setContext(Context context) {
        
        this.context = context;
    }

    public void setActivity(Activity activity) {
        
        this.activity = activity;
    }

    /**
     * If company info has already arrived, the new listener is called at once with the cached
     * object, so it does not wait for the next refresh. The list allows duplicates, so adding the
     * same listener twice gives two callbacks per event.
     */
    public void addCompanyListener(CompanyListener listener) {

        this.companyListeners.add(listener);

        if(this.lastCompanyInfo != null) {
            listener.onCompanySelected(this.lastCompanyInfo);
        }
    }

    /**
     * Removes one occurrence, matched by equals.
     */
    public void removeCompanyListener(CompanyListener listener) {

        this.companyListeners.remove(listener);
    }

    /**
     * Same replay rule as for company listeners: a cached branch object is delivered to the new
     * listener at once.
     */
    public void addBranchListener(BranchListener listener) {
        
        this.branchListeners.add(listener);
        
        if(this.lastBranchInfo != null) {
            listener.onBranchSelected(this.lastBranchInfo);
        }
    }

    public void removeBranchListener(BranchListener listener) {
        
        this.branchListeners.remove(listener);
    }

    
    /**
     * Starts the chain: it requests company info for the stored companyId, which is 0 if none is
     * set. The reply reaches update(), which may then request branch info. Each call starts a
     * separate task.
     */
    public void refresh() {
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, this.context);
        int companyId = sharedPrefs.getInt("companyId", 0);
        task.setRequest("servlet/companyinfo?action=get&id=" + companyId);
        task.execute();
    }
    
    
   
    
    /**
     * Sends a request only when a positive branch id is stored; with 0 nothing is sent and branch
     * listeners hear nothing from this round.
     */
    private void fetchBranchInfo() {
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        final int branchId = sharedPrefs.getInt("branchId", 0);

        if (branchId > 0) {
            
            final RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, this.context);
            task.setRequest("servlet/branchinfo?action=get&id=" + branchId);
            task.execute();
        }
    }

    /**
     * Sorts replies by the "branches" key: {"branches":[...]} goes to company handling and
     * {"name":"X"} to branch handling. The cache field is set before the handler runs, so it holds
     * the new object even if the handler then throws. Null data is ignored.
     */
    @Override
    public void update(Object data) {
        
        JSONObject json = (JSONObject) data;
        
        if (json != null) {

            try {
                
                if(json.has("branches")) {
                    
                    // Set before the handler, so a listener that registers during a callback is
                    // replayed this same object.
                    this.lastCompanyInfo = json;

                    onCompanyInfo(json);
                }
                else {

                    this.lastBranchInfo = json;

                    onBranchInfo(json);
                }
            }
            catch (JSONException e) {

                // A malformed reply is logged and dropped, and listeners not yet reached for this
                // reply are not called.
                L.e("BranchManager.JSONAdapter.update", e);
            }
        }
    }


    /**
     * Example: with branches [{"id":4},{"id":7}] and stored branchId 7, the id is found and branch
     * info is requested; with a stored 0 or 9, the selection dialog opens instead. With [{"id":4}]
     * alone, 4 is stored and oneBranchOnly becomes true. Each entry needs an int "id", or getInt
     * throws.
     */
    private void onCompanyInfo(JSONObject json) throws JSONException {

        final JSONArray jsonBranchList = json.getJSONArray("branches");
        
        boolean fetchBranchInfo = false;
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        // Several branches: the stored choice is kept only while it still appears in the list.
        if (jsonBranchList.length() > 1) {
                
            Editor editor = sharedPrefs.edit();
            editor.putBoolean("oneBranchOnly", false);
            // commit writes synchronously, so the flag is saved before the dialog or the listeners
            // run.
            editor.commit();
            
            int branchId = sharedPrefs.getInt("branchId", 0);
            
            boolean branchFound = false;

            for (int i = 0; i < jsonBranchList.length(); i++) {

                if (branchId == jsonBranchList.getJSONObject(i).getInt("id")) {

                    branchFound = true;
                    break;
                }
            }

            if (branchId == 0 || !branchFound) {
                
                // This path requests no branch info; onDialogPositive does that after the user
                // confirms.
                showBranchSelectDialog();
            }
            else {

                fetchBranchInfo = true;
            }
        }
        else {

            // Taken for arrays of length 1 or 0; an empty array makes get(0) throw, which update
            // catches and logs, so nothing is stored and no listener is called.
            int branchId = ((JSONObject) jsonBranchList.get(0)).getInt("id");
            
            Editor editor = sharedPrefs.edit();
            editor.putInt("branchId", branchId);
            editor.putBoolean("oneBranchOnly", true);
            editor.commit();

            fetchBranchInfo = true;
        }
        
        
        // Iterates over a copy so that listeners changing the list during a callback cause no
        // ConcurrentModificationException.
        for(CompanyListener listener : (ArrayList<CompanyListener>) this.companyListeners.clone()) {
            
            listener.onCompanySelected(json);
        }
        // Runs after the company listeners, so they see the company before any branch request
        // starts.
        if (fetchBranchInfo) {

            fetchBranchInfo();
        }
    }

    
    
    /**
     * Copies each known branch setting into preferences and then notifies branch listeners. Keys
     * follow a few patterns: most are written only when they change and are left alone when
     * absent. questionTitle, the webtab keys, externalId and both AdUnitId keys are set to null
     * when absent, bannerId and infoHelpId go back to -1, and openingVisible and contactVisible go
     * back to true. A value of the wrong type makes a getter throw partway through, which leaves
     * earlier keys saved and listeners uncalled.
     */
    private void onBranchInfo(JSONObject json) throws JSONException {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        // A missing or non-positive imageId stores 0. For example, imageId 5 with nothing stored
        // compares against -1 and writes 5.
        if (json.has("imageId") && json.getInt("imageId") > 0) {
            
            int imageId = sharedPrefs.getInt("backgroundImageId", -1);

            if (json.has("imageId") && json.getInt("imageId") != imageId) {

                Editor editor = sharedPrefs.edit();
                editor.putInt("backgroundImageId", json.getInt("imageId"));
                editor.commit();
            }
        }
        else {

            Editor editor = sharedPrefs.edit();
            editor.putInt("backgroundImageId", 0);
            editor.commit();
        }
        

        // A missing or non-positive optifileNumber leaves the stored customer number unchanged.
        if (json.has("optifileNumber") && json.getInt("optifileNumber") > 0) {
            
            int customerNumber = sharedPrefs.getInt("optifileCustomerNumber", 0);

            if (json.getInt("optifileNumber") != customerNumber) {

                Editor editor = sharedPrefs.edit();
                editor.putInt("optifileCustomerNumber", json.getInt("optifileNumber"));
                editor.commit();
            }
        }
        
        
        if (json.has("optifileLink")) {
            
            // The null default means the first optifileLink received is always written.
            String referer = sharedPrefs.getString("referer", null);

            if(!json.getString("optifileLink").equals(referer)) {

                Editor editor = sharedPrefs.edit();
                editor.putString("referer", json.getString("optifileLink"));
                editor.commit();
            }

        }
                
        
        // headerColor is saved whenever present, even if unchanged.
        if (json.has("headerColor")) {

            Editor editor = sharedPrefs.edit();
            editor.putString("headerColor", json.getString("headerColor"));
            editor.commit();
            
            // -1 means no resource id has been stored, and only then is the colour parsed below.
            int actiobarBackgroundResourceId = sharedPrefs.getInt("actiobarBackgroundResourceId", -1);
            
            if (actiobarBackgroundResourceId == -1) {

                // parsed results are not used; an invalid colour still throws here
                Color.parseColor(json.getString("headerColor").replace("#", "#AA"));
                Color.parseColor(json.getString("headerColor").replace("#", "#FF"));
            }
        }



        // companyName is saved only alongside headerTextColor; if that reply lacks companyName, ""
        // replaces any earlier name.
        if (json.has("headerTextColor")) {

            String companyName = "";
            
            if (json.has("companyName")) {

                companyName = json.getString("companyName");
            }

            Editor editor = sharedPrefs.edit();
            editor.putString("headerTextColor", json.getString("headerTextColor"));
            editor.putString("companyName", companyName);
            editor.commit();            
        }


        
        if (json.has("tabbarTintColor")) {

            String value = json.getString("tabbarTintColor");
            // The "" default counts as a match, so an empty value for an unset key is not written;
            // reading with "" still gives "".
            boolean update = !sharedPrefs.getString("tabbarTintColor", "").equals(value);
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("tabbarTintColor", json.getString("tabbarTintColor"));
                editor.commit();
            }
        }


        
        if (json.has("borderStyle")) {

            String value = json.getString("borderStyle");
            boolean update = !sharedPrefs.getString("borderStyle", "").equals(value);
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("borderStyle", json.getString("borderStyle"));
                editor.commit();
            }
        }

        
        if (json.has("borderColor")) {

            
            String value = json.getString("borderColor");
            boolean update = !sharedPrefs.getString("borderColor", "").equals(value);
            if (update) {


                Editor editor = sharedPrefs.edit();
                editor.putString("borderColor", json.getString("borderColor"));
                editor.commit();
            }
        }


        if (json.has("logoImageId") && json.getInt("logoImageId") > 0) {
            
            int logoId = sharedPrefs.getInt("logoId", -1);

            if (json.getInt("logoImageId") != logoId) {

                Editor editor = sharedPrefs.edit();
                editor.putInt("logoId", json.getInt("logoImageId"));
                editor.commit();
            }
            
        }
        
        // A banner id is stored only when positive and different from the saved one.
        if (json.has("bannerImageId") && json.getInt("bannerImageId") > 0) {
            // set banner
            int bannerId = sharedPrefs.getInt("bannerId", -1);
            if (json.getInt("bannerImageId") != bannerId) {
                Editor editor = sharedPrefs.edit();
                editor.putInt("bannerId", json.getInt("bannerImageId"));
                editor.commit();
            }
        }
        else {
            // clear banner
            int bannerId = sharedPrefs.getInt("bannerId", -1);
            // Writes only when a banner is stored, avoiding an extra commit.
            if (bannerId != -1) {
                Editor editor = sharedPrefs.edit();
                editor.putInt("bannerId", -1);
                editor.commit();
            }
        }
                
        
        if (json.has("appointmentModule")) {

            // Booleans compare against false, so a false value for an unset key is skipped;
            // reading with the same default returns false anyway.
            boolean value = sharedPrefs.getBoolean("appointmentModule", false);
            
            if(json.getBoolean("appointmentModule") != value) {
            
                Editor editor = sharedPrefs.edit();
                editor.putBoolean("appointmentModule", json.getBoolean("appointmentModule"));
                editor.commit();
            }
        }
        
        if (json.has("timerModule")) {
            
            boolean value = sharedPrefs.getBoolean("timerModule", false);
            
            if(json.getBoolean("timerModule") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("timerModule", json.getBoolean("timerModule"));
                editor.commit();
            }
        }

        if (json.has("catalogModule")) {
            
            boolean value = sharedPrefs.getBoolean("catalogModule", false);

            if (json.getBoolean("catalogModule") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("catalogModule", json.getBoolean("catalogModule"));
                editor.commit();
            }


        }

        if (json.has("catalogFromCompany")) {
            
            boolean value = sharedPrefs.getBoolean("catalogFromCompany", false);

            if (json.getBoolean("catalogFromCompany") != value) {
                Editor editor = sharedPrefs.edit();
                editor.putBoolean("catalogFromCompany", json.getBoolean("catalogFromCompany"));
                editor.commit();
            }
        }
        
        if (json.has("catalogTitle")) {

            String value = json.getString("catalogTitle");
            boolean update = !sharedPrefs.getString("catalogTitle", "").equals(value);

            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("catalogTitle", json.getString("catalogTitle"));
                editor.commit();
            }
        }


        if (json.has("maps")) {

            boolean value = sharedPrefs.getBoolean("maps", false);

            if (json.getBoolean("maps") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("maps", json.getBoolean("maps"));
                editor.commit();
            }
        }


        if (json.has("mapsTitle")) {

            String value = json.getString("mapsTitle");
            boolean update = !sharedPrefs.getString("mapsTitle", "").equals(value);

            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("mapsTitle", json.getString("mapsTitle"));
                editor.commit();
            }
        }



        if (json.has("appshop")) {
            
            boolean value = sharedPrefs.getBoolean("appshop", false);

            if (json.getBoolean("appshop") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("appshop", json.getBoolean("appshop"));
                editor.commit();
            }

        }
        
        
        if (json.has("questionModule")) {

            boolean value = sharedPrefs.getBoolean("questionModule", false);

            if (json.getBoolean("questionModule") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("questionModule", json.getBoolean("questionModule"));
                editor.commit();
            }
        }


        if (json.has("questionTitle")) {

            String value = json.getString("questionTitle");
            boolean update = !sharedPrefs.getString("questionTitle", "").equals(value);
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("questionTitle", json.getString("questionTitle"));
                editor.commit();
            }
        }
        else {
            // Putting null removes the key from SharedPreferences, so a missing title clears any
            // earlier one.
            Editor editor = sharedPrefs.edit();
            editor.putString("questionTitle", null);
            editor.commit();
        }


        if (json.has("openingVisible")) {

            // openingVisible and contactVisible default to true, and when the key is missing a
            // stored false is reset to true.
            boolean value = sharedPrefs.getBoolean("openingVisible", true);

            if (json.getBoolean("openingVisible") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("openingVisible", json.getBoolean("openingVisible"));
                editor.commit();
            }
        }
        else if (!sharedPrefs.getBoolean("openingVisible", true)) {

            Editor editor = sharedPrefs.edit();
            editor.putBoolean("openingVisible", true);
            editor.commit();
        }

        if (json.has("contactVisible")) {

            
            boolean value = sharedPrefs.getBoolean("contactVisible", true);

            if (json.getBoolean("contactVisible") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("contactVisible", json.getBoolean("contactVisible"));
                editor.commit();
            }

        }
        else if (!sharedPrefs.getBoolean("contactVisible", true)) {

            Editor editor = sharedPrefs.edit();
            editor.putBoolean("contactVisible", true);
            editor.commit();
        }


        if (json.has("loginVisible")) {

            // Unlike the two keys above, loginVisible keeps its stored value when the key is
            // missing.
            boolean value = sharedPrefs.getBoolean("loginVisible", false);

            if (json.getBoolean("loginVisible") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("loginVisible", json.getBoolean("loginVisible"));
                editor.commit();
            }
        }

        if (json.has("catalogGps")) {

            boolean value = sharedPrefs.getBoolean("catalogGps", false);

            if (json.getBoolean("catalogGps") != value) {
                
                Editor editor = sharedPrefs.edit();
                editor.putBoolean("catalogGps", json.getBoolean("catalogGps"));
                editor.commit();
            }
        }

        
        if (json.has("serverNameForSharing")) {

            String value = json.getString("serverNameForSharing");
            // The default string is used only in the comparison; it is never written.
            boolean update = !sharedPrefs.getString("serverNameForSharing", "shareserver.example").equals(value);
            
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("serverNameForSharing", json.getString("serverNameForSharing"));
                editor.commit();
            }
        }


        if (json.has("localInfo")) {

            boolean value = sharedPrefs.getBoolean("localInfo", false);

            if (json.getBoolean("localInfo") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("localInfo", json.getBoolean("localInfo"));
                editor.commit();
            }
        }

        if (json.has("viewToPay")) {

            boolean value = sharedPrefs.getBoolean("viewToPay", false);

            if (json.getBoolean("viewToPay") != value) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("viewToPay", json.getBoolean("viewToPay"));
                editor.commit();
            }
        }


        if (json.has("loyalty")) {

            boolean loyaltyFromJson = json.getBoolean("loyalty");
            boolean loyaltyFromSettings = sharedPrefs.getBoolean("loyalty", false);
        
            if(loyaltyFromJson != loyaltyFromSettings) {

                Editor editor = sharedPrefs.edit();
                editor.putBoolean("loyalty", loyaltyFromJson);
                editor.commit();
            }
        }
        

        
        if (json.has("webtabUrl")) {

            String value = json.getString("webtabUrl");
            boolean update = !sharedPrefs.getString("webtabUrl", "").equals(value);
            
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("webtabUrl", json.getString("webtabUrl"));
                editor.commit();
            }

        }
        else {
            
            // Cleared when absent, so FragmentHelper's "web" fallback then finds no URL.
            Editor editor = sharedPrefs.edit();
            editor.putString("webtabUrl", null);
            editor.commit();
        }
        
        
        
        if (json.has("webtabName")) {

            String value = json.getString("webtabName");
            boolean update = !sharedPrefs.getString("webtabName", "").equals(value);
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("webtabName", json.getString("webtabName"));
                editor.commit();
            }

        }
        else {
            
            Editor editor = sharedPrefs.edit();
            editor.putString("webtabName", null);
            editor.commit();
        }


        if (json.has("webtabCss")) {

            String value = json.getString("webtabCss");
            boolean update = !sharedPrefs.getString("webtabCss", "").equals(value);
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("webtabCss", json.getString("webtabCss"));
                editor.commit();
            }
        }
        else {
            
            Editor editor = sharedPrefs.edit();
            editor.putString("webtabCss", null);
            editor.commit();
        }


        if (json.has("externalId")) {

            String value = json.getString("externalId");
            // externalId is saved under the preference key totalwashUrl, and readers must use that
            // key.
            boolean update = !sharedPrefs.getString("totalwashUrl", "").equals(value);
            
            if (update) {

                Editor editor = sharedPrefs.edit();
                editor.putString("totalwashUrl", json.getString("externalId"));
                editor.commit();
            }
            
        }
        else {
            
            Editor editor = sharedPrefs.edit();
            editor.putString("totalwashUrl", null);
            editor.commit();
        }
        
        
        // Same pattern as the banner: positive values are stored, otherwise the key goes back to
        // -1.
        if (json.has("infoHelpId") && json.getInt("infoHelpId") > 0) {

            int helpInfoId = sharedPrefs.getInt("infoHelpId", -1);

            if (json.getInt("infoHelpId") != helpInfoId) {

                Editor editor = sharedPrefs.edit();
                editor.putInt("infoHelpId", json.getInt("infoHelpId"));
                editor.commit();
            }
        }
        else {

            int helpInfoId = sharedPrefs.getInt("infoHelpId", -1);
            if (helpInfoId != -1) {

                Editor editor = sharedPrefs.edit();
                editor.putInt("infoHelpId", -1);
                editor.commit();
            }
        }


        if (json.has("AdUnitId")) {
            
            String value = json.getString("AdUnitId");
            boolean update = !sharedPrefs.getString("AdUnitId", "").equals(value);
            
            if(update) {
                
                Editor editor = sharedPrefs.edit();
                editor.putString("AdUnitId", json.getString("AdUnitId"));
                editor.commit();
            }
            
        }
        else {
            
            // Clears the key only when a value is stored, so no commit happens when nothing
            // changed.
            String value = sharedPrefs.getString("AdUnitId", null);
            
            if(value != null) {
             
                Editor editor = sharedPrefs.edit();
                editor.putString("AdUnitId", null);
                editor.commit();
                
            }
        }

        if (json.has("AdUnitIdFullscreen")) {
            
            String value = json.getString("AdUnitIdFullscreen");
            boolean update = !sharedPrefs.getString("AdUnitIdFullscreen", "").equals(value);
            
            if(update) {
                
                Editor editor = sharedPrefs.edit();
                editor.putString("AdUnitIdFullscreen", json.getString("AdUnitIdFullscreen"));
                editor.commit();
            }
            
        }
        else {
            
            String value = sharedPrefs.getString("AdUnitIdFullscreen", null);
            
            if(value != null) {
             
                Editor editor = sharedPrefs.edit();
                editor.putString("AdUnitIdFullscreen", null);
                editor.commit();
                
            }
        }


        // Listeners run after every preference above has been committed, so they can read the new
        // values straight from preferences.
        for (BranchListener listener : (ArrayList<BranchListener>) this.branchListeners.clone()) {

            listener.onBranchSelected(json);
        }
    }
    
    
    /**
     * Receives the full company JSON, including its "branches" array.
     */
    public interface CompanyListener {

        public void onCompanySelected(JSONObject jsonObject);
    }


    /**
     * Receives the full branch JSON that was just copied into preferences.
     */
    public interface BranchListener {

        public void onBranchSelected(JSONObject jsonObject);
    }
    

    /**
     * Opens the branch chooser through the activity's FragmentManager, tagged with the localized
     * "branch" string, so setActivity and setContext must be set. On a positive answer the stored
     * branchId is read again and branch info is requested if it is positive. A negative answer
     * does nothing, so no branch info loads until the next refresh.
     */
    public void showBranchSelectDialog() {
        
        L.d("BranchManager.showBranchSelectDialog");
        
        SelectBranchFragmentDialog dialog = new SelectBranchFragmentDialog();
        
        dialog.setListener(new DialogListener() {
            
            @Override
            public void onDialogPositive(DialogFragment dialog) {
                
                L.d("BranchManager.showBranchSelectDialog.onDialogPositive");

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BranchManager.this.context);

                int branchId = sharedPrefs.getInt("branchId", 0);

                if (branchId > 0) {

                    fetchBranchInfo();
                }
            }
            
            @Override
            public void onDialogNegative(DialogFragment dialog) {
                // do nothing
                
            }
        });
        
        dialog.show(this.activity.getFragmentManager(), this.context.getResources().getString(R.string.branch));
    }    
    

}
