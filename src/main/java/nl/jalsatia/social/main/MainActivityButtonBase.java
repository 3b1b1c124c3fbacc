/*
 * Builds a configurable home screen with a grid or list of up to six buttons and a rotating photo
 * banner above them. onCreate inflates one of two button layouts based on the published
 * "homeStyle". It then styles and tags each button from the published JSON, and attaches one
 * shared click listener that routes by the tag on each view. When a branch is selected,
 * onBranchSelected relabels catalog buttons, may load a background image, and requests the
 * branch's home media list. update receives that list, and a Timer, running only between onResume
 * and onPause, calls nextPhoto every three seconds to cross-fade the next image into the banner.
 */
package nl.jalsatia.social.main;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity for button homepage
 */
public class MainActivityButtonBase extends MainActivitySuperBase implements RequestDataHandler {

    /**
     * Integer action codes from 1 to 16. The click listener switches on these when a button's
     * action tag is an Integer rather than a String.
     */
    public class ButtonActions {
        public static final int NEWS = 1;
        public static final int INFO = 2;
        public static final int CATALOG = 3;
        public static final int QUESTION = 4;
        public static final int CONTACT = 5;
        public static final int LOYALTY = 6;
        public static final int BRANCH = 7;
        public static final int WEB = 8;
        public static final int TIMER = 9;
        public static final int WASHCARD = 10;
        public static final int BARCODE = 11;
        public static final int RECEIPTS = 12;
        public static final int MAPS = 13;
        public static final int TOP50 = 14;
        public static final int VIEWTOPAY = 15;
        public static final int LOCALINFO = 16;
    }

    /**
     * Created once in onCreate and cancelled in onDestroy. startTimer and stopTimer only add and
     * remove tasks on it, so its background thread lives as long as the activity.
     */
    private Timer timer;
    /**
     * Holds the banner task while it is scheduled and is null otherwise. startTimer and stopTimer
     * use this null check to keep at most one task running.
     */
    private TimerTask timerTask;
    /**
     * Media ids for the banner, refilled by update and read on the timer thread by nextPhoto.
     */
    private List<Integer> mediaIdList = new ArrayList<Integer>();
    /**
     * Position in mediaIdList of the next photo to request. nextPhoto wraps it back to 0 when it
     * reaches the list size.
     */
    private int photoIndex;
    private ImageView imageView;
    /**
     * The six button view ids, in row order. Both onCreate and updateButtons loop over them and
     * skip any id the inflated layout lacks.
     */
    private int[] buttonIdList = new int[]{R.id.textViewLeftRow1, R.id.textViewMiddleRow1,
            R.id.textViewRightRow1, R.id.textViewLeftRow2, R.id.textViewMiddleRow2, R.id.textViewRightRow2};
    private LinearLayout buttonLayout;
    /**
     * Cleared when the published JSON gives a button background color, so that color is not
     * covered by a downloaded background image in onBranchSelected.
     */
    private boolean loadBackgroundImage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The drawer layout must be set first because the chosen button layout is inflated into
        // its R.id.mainContent container.
        setContentView(R.layout.activity_main_navigation_drawer);

        int layout;
        String homeStyle = PublishInfoManager.getInstance(this).getString("homeStyle");
        if (homeStyle.equals("buttonList")) {
            layout = R.layout.activity_main_buttons_list;
        }
        else {
            layout = R.layout.activity_main_buttons;
        }
        getLayoutInflater().inflate(layout, (ViewGroup) findViewById(R.id.mainContent));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Save the used main class in the preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // The runtime class name is stored, so a subclass records its own name rather than this
        // base class.
        editor.putString("mainclass", getClass().getName());
        editor.commit();

        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The type of the action tag selects the route. A String goes to company-specific
                // overrides and then to ActionHelper, an Integer goes to the ButtonActions switch,
                // and no tag falls back to a fixed mapping by view id.
                Object actionObject = v.getTag(R.string.TAG_BUTTON_ACTION);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (actionObject instanceof String) {
                    boolean isHandled = false;
                    // Only some company ids replace the configured action for particular buttons.
                    // For every other id, and for buttons not matched below, isHandled stays false
                    // and the tag string is passed to ActionHelper.
                    switch (BranchManager.getInstance().getCompanyId()) {
                        case Constants.COMPANYID_SAERS:
                            if (v.getId() == R.id.textViewLeftRow2) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "streetView", "GhMfD5sWiasAAAQIL76Hkw, 270, 0");
                                isHandled = true;
                            }
                            break;
                        case Constants.COMPANYID_PAPRIKA:
                            if (v.getId() == R.id.textViewLeftRow1 || v.getId() == R.id.textViewMiddleRow1) {
                                // The toast text is chosen from the playing state before playPause
                                // toggles it, so it describes the change that is about to happen.
                                Toast.makeText(MainActivityButtonBase.this, RadioStreamManager.getInstance().isPlaying() ? "Stopping stream" : "Starting stream", Toast.LENGTH_SHORT).show();
                            }

                            if (v.getId() == R.id.textViewLeftRow1) {
                                String streamUrl = "http://stream1.example:8134";
                                // The same URL is passed as both arguments to playPause. Each of
                                // the two row-one buttons toggles its own stream.
                                RadioStreamManager.getInstance().playPause(streamUrl, streamUrl);
                                isHandled = true;
                            }
                            else if (v.getId() == R.id.textViewMiddleRow1) {
                                String streamUrl = "http://stream2.example:8096";
                                RadioStreamManager.getInstance().playPause(streamUrl, streamUrl);
                                isHandled = true;
                            }
                            break;
                        case Constants.COMPANYID_RADIO_TOP50:
                            if (v.getId() == R.id.textViewLeftRow1) {
                                // The four corner buttons each open the top50 action with a
                                // different list key. The middle buttons keep their configured
                                // action.
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50");
                                isHandled = true;
                            }
                            else if (v.getId() == R.id.textViewRightRow1) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50_albums");
                                isHandled = true;
                            }
                            else if (v.getId() == R.id.textViewLeftRow2) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50_verwacht");
                                isHandled = true;
                            }
                            else if (v.getId() == R.id.textViewRightRow2) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50_albums_verwacht");
                                isHandled = true;
                            }
                            break;
                    }

                    if (!isHandled) {
                        ActionHelper.performAction(MainActivityButtonBase.this, (String) actionObject);
                    }
                }
                else if (actionObject instanceof Integer) {
                    Integer action = (Integer) actionObject;
                    // This null check can never fail after the instanceof test above, but it does
                    // no harm. Codes that match no case are ignored silently.
                    if (action != null) {
                        switch (action) {
                            case ButtonActions.WEB:
                                // Opens the browser at the "webtabUrl" preference, or at an empty
                                // string if that preference was never stored.
                                FragmentHelper.startActivity("browser", MainActivityButtonBase.this, settings.getString("webtabUrl", ""));
                                break;
                            case ButtonActions.BARCODE:
                                FragmentHelper.startActivity("barcode", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.TIMER:
                                FragmentHelper.startActivity("timer", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.QUESTION:
                                FragmentHelper.startActivity("questionlist", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.LOYALTY:
                                FragmentHelper.startActivity("loyalty", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.MAPS:
                                FragmentHelper.startActivity("catalogmap", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.CATALOG:
                                FragmentHelper.startActivity("catalog", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.RECEIPTS:
                                FragmentHelper.startActivity("receiptList", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.CONTACT:
                                FragmentHelper.startActivity("contact", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.NEWS:
                                FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "news");
                                break;
                            case ButtonActions.INFO:
                                FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "information");
                                break;
                            case ButtonActions.BRANCH:
                                BranchManager.getInstance().showBranchSelectDialog();
                                break;
                            case ButtonActions.WASHCARD:
                                FragmentHelper.startActivity("washcard", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.TOP50:
                                FragmentHelper.startActivity("top50", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.VIEWTOPAY:
                                FragmentHelper.startActivity("scanner", MainActivityButtonBase.this);
                                break;
                            case ButtonActions.LOCALINFO:
                                FragmentHelper.startActivity("localinfo", MainActivityButtonBase.this);
                                break;
                        }
                    }
                }
                else {
                    // Used only for buttons that carry no action tag. It maps four fixed positions
                    // to news, information, catalog and contact, and any other button does
                    // nothing.
                    if (v.getId() == R.id.textViewRightRow1) {
                        FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "news");
                    }
                    else if (v.getId() == R.id.textViewLeftRow2) {
                        FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "information");
                    }
                    else if (v.getId() == R.id.textViewLeftRow1) {
                        FragmentHelper.startActivity("catalog", MainActivityButtonBase.this);
                    }
                    else if (v.getId() == R.id.textViewRightRow2) {
                        FragmentHelper.startActivity("contact", MainActivityButtonBase.this);
                    }
                }
            }
        };

        imageView = (ImageView) findViewById(R.id.imageView);
        // A transparent placeholder gives nextPhoto a starting drawable to fade from on the first
        // photo.
        imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs after layout, when the width is known, and sets the height to half the width. For
        // example, a width of 1080 px gives 1080 * 150 / 300 = 540 px. A width of 0 leaves the
        // layout height unchanged.
        imageView.post(new Runnable() {

            @Override
            public void run() {
                if (imageView.getWidth() > 0) {
                    imageView.getLayoutParams().height = imageView.getWidth() * 150 / 300;
                }

            }
        });

        buttonLayout = (LinearLayout) findViewById(R.id.buttonHomeLayout);

        for (int buttonId : buttonIdList) {
            TextView buttonView = (TextView) findViewById(buttonId);
            // The list layout may not contain every id, so missing views are skipped instead of
            // given a listener.
            if (buttonView != null) {
                buttonView.setOnClickListener(buttonOnClickListener);
            }
        }

        timer = new Timer();

        TextView textViewLeftRow1 = (TextView) findViewById(R.id.textViewLeftRow1);
        TextView textViewMiddleRow1 = (TextView) findViewById(R.id.textViewMiddleRow1);
        TextView textViewRightRow1 = (TextView) findViewById(R.id.textViewRightRow1);

        TextView textViewLeftRow2 = (TextView) findViewById(R.id.textViewLeftRow2);
        TextView textViewMiddleRow2 = (TextView) findViewById(R.id.textViewMiddleRow2);
        TextView textViewRightRow2 = (TextView) findViewById(R.id.textViewRightRow2);

        LinearLayout layoutMiddleRow = (LinearLayout) findViewById(R.id.layoutMiddleRow);

        boolean show6buttons = false;

        // Falls back to 2 when no company id has been stored. The value only decides the tag
        // override further down.
        int companyId = settings.getInt("companyId", 2);
        JSONObject json = PublishInfoManager.getInstance(this).getJson();
        // Without published JSON, no button is styled, tagged or hidden here. The buttons keep
        // their layout defaults and are routed by view id when clicked.
        if (json != null) {

            // Only the exact style "buttons6" shows the middle column. Any other value, including
            // a missing one, leads to the hiding logic after this block.
            show6buttons = "buttons6".equals(json.optString("homeStyle"));
            String btnColorString = json.optString("btnColor", "").trim();
            String btnTextColorString = json.optString("btnTextColor", "").trim();
            String btnBackgroundColorString = json.optString("btnBackgroundColor", "").trim();

            // Each color string must be empty or a format that Color.parseColor accepts, such as
            // "#RRGGBB", because parseColor throws on anything else.
            int buttonColor = 0;
            if (btnColorString.length() != 0) {
                buttonColor = Color.parseColor(btnColorString);
            }

            int textColor = 0;
            if (btnTextColorString.length() != 0) {
                textColor = Color.parseColor(btnTextColorString);
            }

            // White is used when no background color is configured.
            int backgroundColor = Color.WHITE;
            if (btnBackgroundColorString.length() != 0) {
                backgroundColor = Color.parseColor(btnBackgroundColorString);
            }

            // The layout background is set even when no color was given, so the default here is
            // white rather than the theme's background.
            buttonLayout.setBackgroundColor(backgroundColor);

            if (btnBackgroundColorString.length() > 0) {
                loadBackgroundImage = false;
            }

            int imageSizeDp = 80;

            // The list style draws icons four times wider than they are tall. With the 80 dp size
            // the bounds are 320 dp by 80 dp, converted to pixels, instead of an 80 dp square.
            int buttonAspectFactorForWidth = 1;
            if(homeStyle.equals("buttonList")){
                buttonAspectFactorForWidth = 4;
            }
            // A button is shown only when its btnNAction value is non-empty. Otherwise it is set
            // to GONE and its neighbours take its space.
            if (json.optString("btn1Action", "").length() > 0) {
                Drawable buttonDrawable = getResources().getDrawable(R.drawable.home_btn1);
                // With the default buttonColor of 0, a transparent source, SRC_ATOP leaves the
                // icon's own pixels unchanged. A configured color repaints every opaque pixel of
                // the icon in that color.
                buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                buttonDrawable.setBounds(0, 0, ViewHelper.scaleDPtoPixel(this, imageSizeDp) * buttonAspectFactorForWidth, ViewHelper.scaleDPtoPixel(this, imageSizeDp));
                // setCompoundDrawables uses the bounds set just above, so the icon above the text
                // takes the scaled size and not its intrinsic size.
                textViewLeftRow1.setCompoundDrawables(null, buttonDrawable, null, null);
                // The tag is the action string that the click listener reads back. The label comes
                // from resources, not from the JSON.
                textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, json.optString("btn1Action"));
                textViewLeftRow1.setText(getResources().getString(R.string.home_btn1));
                textViewLeftRow1.setTextColor(textColor);
            }
            else {
                textViewLeftRow1.setVisibility(View.GONE);
            }

            if (json.optString("btn2Action", "").length() > 0) {
                Drawable buttonDrawable = getResources().getDrawable(R.drawable.home_btn2);
                buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                buttonDrawable.setBounds(0, 0, ViewHelper.scaleDPtoPixel(this, imageSizeDp) * buttonAspectFactorForWidth, ViewHelper.scaleDPtoPixel(this, imageSizeDp));
                textViewMiddleRow1.setCompoundDrawables(null, buttonDrawable, null, null);
                textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, json.optString("btn2Action"));
                textViewMiddleRow1.setText(getResources().getString(R.string.home_btn2));
                textViewMiddleRow1.setTextColor(textColor);
            }
            else {
                textViewMiddleRow1.setVisibility(View.GONE);
            }

            if (json.optString("btn3Action", "").length() > 0) {
                Drawable buttonDrawable = getResources().getDrawable(R.drawable.home_btn3);
                buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                buttonDrawable.setBounds(0, 0, ViewHelper.scaleDPtoPixel(this, imageSizeDp) * buttonAspectFactorForWidth, ViewHelper.scaleDPtoPixel(this, imageSizeDp));
                textViewRightRow1.setCompoundDrawables(null, buttonDrawable, null, null);
                textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, json.optString("btn3Action"));
                textViewRightRow1.setText(getResources().getString(R.string.home_btn3));
                textViewRightRow1.setTextColor(textColor);
            }
            else {
                textViewRightRow1.setVisibility(View.GONE);
            }

            if (json.optString("btn4Action", "").length() > 0) {
                Drawable buttonDrawable = getResources().getDrawable(R.drawable.home_btn4);
                buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                buttonDrawable.setBounds(0, 0, ViewHelper.scaleDPtoPixel(this, imageSizeDp) * buttonAspectFactorForWidth, ViewHelper.scaleDPtoPixel(this, imageSizeDp));
                textViewLeftRow2.setCompoundDrawables(null, buttonDrawable, null, null);
                textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, json.optString("btn4Action"));
                textViewLeftRow2.setText(getResources().getString(R.string.home_btn4));
                textViewLeftRow2.setTextColor(textColor);
            }
            else {
                textViewLeftRow2.setVisibility(View.GONE);
            }

            if (json.optString("btn5Action", "").length() > 0) {
                Drawable buttonDrawable = getResources().getDrawable(R.drawable.home_btn5);
                buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                buttonDrawable.setBounds(0, 0, ViewHelper.scaleDPtoPixel(this, imageSizeDp) * buttonAspectFactorForWidth, ViewHelper.scaleDPtoPixel(this, imageSizeDp));
                textViewMiddleRow2.setCompoundDrawables(null, buttonDrawable, null, null);
                textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, json.optString("btn5Action"));
                textViewMiddleRow2.setText(getResources().getString(R.string.home_btn5));
                textViewMiddleRow2.setTextColor(textColor);
            }
            else {
                textViewMiddleRow2.setVisibility(View.GONE);
            }

            if (json.optString("btn6Action", "").length() > 0) {
                Drawable buttonDrawable = getResources().getDrawable(R.drawable.home_btn6);
                buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                buttonDrawable.setBounds(0, 0, ViewHelper.scaleDPtoPixel(this, imageSizeDp) * buttonAspectFactorForWidth, ViewHelper.scaleDPtoPixel(this, imageSizeDp));
                textViewRightRow2.setCompoundDrawables(null, buttonDrawable, null, null);
                textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, json.optString("btn6Action"));
                textViewRightRow2.setText(getResources().getString(R.string.home_btn6));
                textViewRightRow2.setTextColor(textColor);
            }
            else {
                textViewRightRow2.setVisibility(View.GONE);
            }
            // This override must come after the btn3 block, which would otherwise replace it with
            // the published action. It gives the right row-one button a class-name action
            // regardless of its published value, but does not make a hidden button visible.
            switch (companyId) {
                case Constants.COMPANYID_ASK_VAKGARAGE:
                    textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, "nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment");
                    break;
            }
        }

        // When only four buttons are wanted, the middle row container is hidden if the layout has
        // one. In the grid style the middle column is also hidden, while the list style keeps
        // those two buttons.
        if (!show6buttons) {
            if (layoutMiddleRow != null) {
                layoutMiddleRow.setVisibility(View.GONE);
            }
            if(!homeStyle.equals("buttonList")){
                textViewMiddleRow1.setVisibility(View.GONE);
                textViewMiddleRow2.setVisibility(View.GONE);
            }
        }
        // super.onCreate is called last, after every button has its listener, tag and visibility.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The banner rotates only while the activity is in the foreground. onPause stops it again.
        startTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopTimer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the timer's thread.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void handleIntent(Intent intent) {

        // The "lensTimerNotification" extra is removed before the superclass handles the intent,
        // so it is consumed once and is not seen there.
        if (intent.getBooleanExtra("lensTimerNotification", false)) {
            intent.removeExtra("lensTimerNotification");
        }

        super.handleIntent(intent);
    }

    @Override
    public void onBranchSelected(JSONObject json) {
        super.onBranchSelected(json);
        // The catalog title may have changed with the branch, so the button labels are refreshed
        // first.
        updateButtons();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int imageId = settings.getInt("backgroundImageId", 0);

        // A server background image is requested only if no background color was published and a
        // "backgroundImageId" is stored. An id of 0 means none.
        if (loadBackgroundImage && imageId != 0) {
            RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {

                @Override
                public void update(Object data) {
                    // The layout is looked up again instead of using the buttonLayout field. If
                    // the view is gone when the image arrives, the result is dropped.
                    if (findViewById(R.id.buttonHomeLayout) != null) {
                        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonHomeLayout);
                        if (buttonLayout != null) {
                            BitmapDrawable d = new BitmapDrawable(getResources(), (Bitmap) data);
                            buttonLayout.setBackgroundDrawable(d);
                        }
                    }
                }
            }, this);
            // The image is requested for the stored id with 600 as the size argument.
            task.setRequest(imageId, 600);
            task.execute();
        }

        // This activity is the handler, so the result arrives in update below. For branchId 12 the
        // request is "servlet/mediarelation?action=list&nativeType=home&nativeId=12&id=12".
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, this);
        int branchId = settings.getInt("branchId", 0);
        task.setRequest("servlet/mediarelation?action=list&nativeType=home&nativeId=" + branchId + "&id=" + branchId);
        task.execute();

        // Start help activity
        int helpInfoId = settings.getInt("infoHelpId", -1);
        // The help screen opens only when a positive "infoHelpId" is stored and it has not been
        // shown before. The default of -1 skips it.
        if (helpInfoId > 0 && !settings.getBoolean("helpShowed", false)) {
            Intent intent = new Intent(this, BasePortraitActivity.class);
            intent.putExtra("activity", "information");
            intent.putExtra("id", helpInfoId);
            intent.putExtra("showCloseButton", true);
            startActivity(intent);
        }

        SharedPreferences.Editor editor = settings.edit();
        // The flag is set even when no help screen was opened, so a help id that appears at a
        // later branch selection will not trigger it.
        editor.putBoolean("helpShowed", true);
        editor.commit();

    }

    /**
     * Update the texts of the catalog buttons with the configured catalog title.
     */
    private void updateButtons() {
        // Catalog buttons can be tagged with either the Integer CATALOG code or the string
        // "catalog", so both tag types are checked.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for (int buttonId : buttonIdList) {
            TextView buttonView = (TextView) findViewById(buttonId);
            if (buttonView != null) {
                Object actionObject = buttonView.getTag(R.string.TAG_BUTTON_ACTION);
                if (actionObject instanceof Integer) {
                    Integer buttonAction = (Integer) buttonView.getTag(R.string.TAG_BUTTON_ACTION);
                    if (buttonAction != null) {
                        if (buttonAction.equals(ButtonActions.CATALOG)) {
                            // A label is replaced only when "catalogTitle" differs from
                            // "Producten". A missing preference defaults to "Producten" and leaves
                            // the resource label unchanged.
                            if (!"Producten".equals(settings.getString("catalogTitle", "Producten"))) {
                                buttonView.setText(settings.getString("catalogTitle", "Producten"));
                            }
                        }
                    }
                }
                else {
                    // The else branch also runs for untagged views. The cast then yields null, and
                    // the button is left alone.
                    String buttonAction = (String) buttonView.getTag(R.string.TAG_BUTTON_ACTION);
                    if (buttonAction != null) {
                        if (buttonAction.equals("catalog")) {
                            if (!"Producten".equals(settings.getString("catalogTitle", "Producten"))) {
                                buttonView.setText(settings.getString("catalogTitle", "Producten"));
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void update(Object data) {
        // Receives the media list requested in onBranchSelected. A null result keeps the previous
        // list and does not restart the timer.
        JSONObject json = (JSONObject) data;
        if (json != null) {
            // The list is cleared before parsing. If a JSONException occurs partway through, the
            // ids read before the bad item are kept, and a missing "items" array leaves the list
            // empty.
            mediaIdList.clear();
            try {
                JSONArray itemJsonArray = json.getJSONArray("items");
                for (int i = 0; i < itemJsonArray.length(); i++) {
                    JSONObject jsonItem = itemJsonArray.getJSONObject(i);
                    mediaIdList.add(jsonItem.getInt("mediaId"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A paused home starts the timer only when it resumes.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                startTimer();
            }
        }
    }

    /**
     * Start timer
     */
    private synchronized void startTimer() {
        // Synchronized together with stopTimer, so a start from update and a stop from onPause
        // cannot both see a null or non-null task at the same moment.
        if (timerTask == null) {
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    nextPhoto();
                }
            };
            // The first photo is requested at once (delay 0) and then every 3000 ms on the Timer's
            // own thread, not the UI thread.
            timer.schedule(timerTask, 0, 3000);
        }
    }

    /**
     * Stop the timer
     */
    private synchronized void stopTimer() {
        if (timerTask != null) {
            // A cancelled TimerTask cannot be scheduled again. Clearing the field makes the next
            // startTimer build a fresh task.
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Show next photo.
     */
    private void nextPhoto() {
        // Wraps the index before use. With three ids the requests go 0, 1, 2, 0. This also covers
        // a list that shrank when update refilled it.
        if (photoIndex >= mediaIdList.size()) {
            photoIndex = 0;
        }
        // With an empty list nothing is requested. The index still increases and is reset to 0 on
        // the next tick.
        if (mediaIdList.size() > 0) {
            RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {

                @Override
                public void update(Object data) {
                    // The image callback may run off the UI thread, so the drawable is swapped
                    // inside runOnUiThread.
                    if (imageView != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Drawable currentDrawable = imageView.getDrawable();
                                // After the first photo the current drawable is a
                                // TransitionDrawable. Taking its second layer fades from the
                                // visible photo and keeps each transition at two layers instead of
                                // nesting them.
                                if (currentDrawable instanceof TransitionDrawable) {
                                    currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                                }

                                TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                        currentDrawable,
                                        new BitmapDrawable(getResources(), (Bitmap) data)});
                                imageView.setImageDrawable(td);
                                // The 1000 ms fade finishes well within the 3000 ms period, so
                                // each photo is fully shown before the next fade starts.
                                td.startTransition(1000);
                            }
                        });
                    }
                }
            }, this);
            // The image is requested at 150 dp converted to pixels, the same base as the 150/300
            // height ratio set in onCreate.
            task.setRequest(mediaIdList.get(photoIndex), ViewHelper.scaleDPtoPixel(this, 150));
            task.execute();
        }
        photoIndex++;
    }
}
