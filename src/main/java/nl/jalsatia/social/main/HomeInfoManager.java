/*
 * Reads the bundled home_info JSON once and uses it to build the navigation drawer menu and the
 * stack of home screen views. A lazily created singleton holds the parsed JSON; destroy drops it
 * so the next getInstance reads the file again. updateNavigationView clears and refills the drawer
 * from the "drawer" items, colouring it from the publish JSON and from preferences, and remembers
 * the activity that onNavigationItemSelected later uses to run the chosen item's action. Menu item
 * ids are the indexes into the drawer item array, which is how a click is mapped back to its JSON
 * entry. updateHomeViews stops and removes the old home views, then adds one HomeView per
 * recognised entry of the "home" items.
 */
package nl.jalsatia.social.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.views.homeview.ButtonGridHomeView;
import nl.jalsatia.social.views.homeview.FooterHomeView;
import nl.jalsatia.social.views.homeview.HomeView;
import nl.jalsatia.social.views.homeview.InfoHomeView;
import nl.jalsatia.social.views.homeview.LoyaltyHomeView;
import nl.jalsatia.social.views.homeview.SlideShowHomeView;
import nl.jalsatia.social.views.homeview.custom.TotalWashCardHomeView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HomeInfoManager handles the home info file and
 * creates the layout of the screen
 */
public class HomeInfoManager implements NavigationView.OnNavigationItemSelectedListener {

    private static HomeInfoManager instance;

    private JSONObject json = null;

    private AppCompatActivity activity;

    /**
     * The context is only used here; later getInstance calls with a different context return the
     * same instance and the same JSON.
     */
    private HomeInfoManager(Context context) {
        json = IOUtils.readJsonFile(context, R.raw.home_info);
    }

    public static HomeInfoManager getInstance(Context context) {
        if(instance == null) {
            instance = new HomeInfoManager(context);
        }
        return instance;
    }

    /**
     * Only clears the static reference, so the next getInstance call re-reads home_info.
     */
    public void destroy() {
        instance = null;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Null when the file could not be read or has no "drawer" object; callers skip the drawer in
     * that case.
     */
    private JSONObject getDrawerJson() {
        JSONObject drawer = null;
        if(json != null) {
            drawer = json.optJSONObject("drawer");
        }
        return drawer;
    }

    private JSONObject getHomeJson() {
        JSONObject home = null;
        if(json != null) {
            home = json.optJSONObject("home");
        }
        return home;
    }

    /**
     * Must run before any drawer click, because it stores the activity that
     * onNavigationItemSelected passes to ActionHelper. Calling it again rebuilds the menu from
     * scratch rather than appending.
     */
    public void updateNavigationView(final AppCompatActivity activity, NavigationView navigationView) {
        this.activity = activity;

        navigationView.getMenu().clear();
        navigationView.setNavigationItemSelectedListener(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        JSONObject publishJson = PublishInfoManager.getInstance(activity).getJson();
        String branchName = BranchManager.getInstance().getBranchName();
        String btnColorString = publishJson.optString("btnColor", "").trim();
        String btnTextColorString = publishJson.optString("btnTextColor", "").trim();
        String btnBackgroundColorString = publishJson.optString("btnBackgroundColor", "").trim();

        // An empty setting gives 0 for icon and text colour and white for the background; a
        // non-empty string that Color.parseColor cannot read throws IllegalArgumentException.
        int imageColor = btnColorString.length() == 0 ? 0 : Color.parseColor(btnColorString);
        int textColor = btnTextColorString.length() == 0 ? 0 : Color.parseColor(btnTextColorString);
        int backgroundColor = btnBackgroundColorString.length() == 0 ? Color.WHITE : Color.parseColor(btnBackgroundColorString);

        // Header colours come from shared preferences, not from the publish JSON, with grey and
        // black as the defaults.
        int headerBackgroundColor = Color.parseColor(settings.getString("headerColor", "#555555"));
        int headerTextColor = Color.parseColor(settings.getString("headerTextColor", "#000000"));

        View headerView = navigationView.getHeaderView(0);
        if(headerView != null) {
            headerView.setBackgroundColor(headerBackgroundColor);
            TextView headerTextView = (TextView) headerView.findViewById(R.id.headerTextView);
            if(headerTextView != null) {
                headerTextView.setTextColor(headerTextColor);
                headerTextView.setText(branchName);
                // Tapping the branch name in the header runs the "branch" action on the stored
                // activity.
                headerTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionHelper.performAction(activity, "branch");
                    }
                });
            }
        }
        navigationView.setBackgroundColor(backgroundColor);
        // A single enabled state maps to textColor, so every enabled item uses the same text
        // colour.
        ColorStateList navigationViewColorStateList = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}},
                new int[]{textColor});
        navigationView.setItemTextColor(navigationViewColorStateList);

        Menu modulesMenu = navigationView.getMenu();

        JSONObject drawerJson = getDrawerJson();
        if (drawerJson != null) {
            JSONArray drawerJsonItemArray = drawerJson.optJSONArray("items");

            if (drawerJsonItemArray != null) {
                // Each "separator" entry bumps the group id, so the items after it land in a new
                // menu group. For items [A, separator, B] the menu holds A with id 0 in group 0
                // and B with id 2 in group 1.
                int menuGroupId = 0;

                for (int i = 0; i < drawerJsonItemArray.length(); i++) {
                    JSONObject drawerItemJson = drawerJsonItemArray.optJSONObject(i);
                    if (drawerItemJson != null) {
                        String name = drawerItemJson.optString("name", "");
                        String type = drawerItemJson.optString("type", "action");

                        L.d("Adding menu: " + name + " with type " + type);

                        if("action".equals(type)) {
                            String action = drawerItemJson.optString("action", null);
                            // Id and order are both the JSON index i, keeping display order and
                            // letting onNavigationItemSelected look the entry up by id; separators
                            // and unknown types use up an index without adding an item.
                            MenuItem menuItem = modulesMenu.add(menuGroupId, i, i, name);
                            String image = drawerItemJson.optString("image", null);
                            if(image != null) {
                                // getIdentifier returns 0 when no drawable has that name, so a
                                // misspelled image leaves the item without an icon instead of
                                // failing.
                                int iconResourceId = activity.getResources().getIdentifier(image, "drawable", activity.getApplicationContext().getPackageName());
                                if(iconResourceId > 0) {
                                    Drawable iconDrawable = activity.getResources().getDrawable(iconResourceId);
                                    // SRC_ATOP tints the icon's opaque pixels with the button
                                    // colour; with the default 0, which is fully transparent, the
                                    // tint leaves the icon as it is.
                                    iconDrawable.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
                                    menuItem.setIcon(iconDrawable);
                                }
                            }
                        } else if("separator".equals(type)) {
                            menuGroupId++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        JSONObject drawerJson = getDrawerJson();
        if(drawerJson != null) {
            JSONArray drawerJsonItemArray = drawerJson.optJSONArray("items");
            // The item id is the index given at creation, so this finds the same JSON entry that
            // produced the menu item.
            JSONObject jsonItem = drawerJsonItemArray.optJSONObject(item.getItemId());
            if(jsonItem != null) {
                String action = jsonItem.optString("action");
                if(action != null) {
                    ActionHelper.performAction(activity, action);
                }
            }
        }

        // Returning false tells NavigationView not to show the item as selected; the action itself
        // has already run.
        return false;
    }

    public void updateHomeViews(final AppCompatActivity activity, LinearLayout container) {

        // Existing home views are stopped before being detached so they can end any running work
        // of their own.
        for(int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if(view instanceof HomeView) {
                HomeView homeView = (HomeView) view;
                homeView.stop();
            }
        }
        container.removeAllViews();

        // Branch id and publish JSON are read once and shared by every view built in this pass.
        int branchId = BranchManager.getInstance().getBranchId();
        JSONObject publishJson = PublishInfoManager.getInstance(container.getContext()).getJson();
        Context context = container.getContext();

        JSONObject homeJson = getHomeJson();
        if (homeJson != null) {
            JSONArray homeJsonItemArray = homeJson.optJSONArray("items");
            if (homeJsonItemArray != null) {
                for (int i = 0; i < homeJsonItemArray.length(); i++) {
                    JSONObject homeItemJson = homeJsonItemArray.optJSONObject(i);
                    if(homeItemJson != null) {
                        String type = homeItemJson.optString("type", "");

                        // Unrecognised or missing types leave homeView null and the entry is
                        // skipped without affecting the others.
                        HomeView homeView = null;
                        if("slideshow".equals(type)) {
                            homeView = new SlideShowHomeView(context, branchId);
                        } else if("buttons".equals(type)) {
                            homeView = new ButtonGridHomeView(context, publishJson);
                        } else if("loyalty".equals(type)) {
                            homeView = new LoyaltyHomeView(context, publishJson);
                        } else if("washcard".equals(type)) {
                            homeView = new TotalWashCardHomeView(context, publishJson);
                        } else if("info".equals(type)) {
                            String infoType = homeItemJson.optString("infoType", "news");
                            int infoId = homeItemJson.optInt("infoId", 0);
                            // A positive infoId selects one specific info item; otherwise the view
                            // is built from infoType, which defaults to "news".
                            if(infoId > 0) {
                                homeView = new InfoHomeView(context, publishJson, infoId);
                            } else {
                                homeView = new InfoHomeView(context, publishJson, infoType);
                            }
                        } else if("footer".equals(type)) {
                            homeView = new FooterHomeView(context, publishJson);
                        }

                        if(homeView != null) {
                            // Colour is applied before the image, so when an entry has both, the
                            // image background is set last.
                            String colorString = homeItemJson.optString("color", "").trim();
                            if (colorString.length() > 0) {
                                int color = Color.parseColor(colorString);
                                homeView.setBackground(color);
                            }

                            String imageIdentifierString = homeItemJson.optString("image", null);
                            if (imageIdentifierString != null) {
                                int imageResourceId = activity.getResources().getIdentifier(imageIdentifierString, "drawable", activity.getApplicationContext().getPackageName());
                                if (imageResourceId > 0) {
                                    Drawable imageDrawable = activity.getResources().getDrawable(imageResourceId);
                                    homeView.setBackground(imageDrawable);
                                }
                            }

                            // The default -1 marks an unset ratio and only values above it are
                            // applied: 1.5 is passed on, a missing key is not.
                            double aspectRatio = homeItemJson.optDouble("aspectRatio", -1d);
                            if (aspectRatio > -1d) {
                                homeView.setAspectRatio(aspectRatio);
                            }

                            // Every HomeView built here is assumed to also be a View; views are
                            // added in JSON order, top to bottom.
                            container.addView((View) homeView);
                        }
                    }
                }
            }
        }
    }
}
