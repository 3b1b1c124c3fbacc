/*
 * Shows a header, an image and a description for one info item, fetched from the server in up to
 * three asynchronous steps. Built with an info type, it requests the branch's list of that type
 * and loads the first item; built with an id, it loads that item directly. loadInfo fills the text
 * from the detail response and then requests the image by its imageId. A tap opens
 * InformationFragment for whatever item id is held at that moment.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.fragments.InformationFragment;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoHomeView extends HomeViewBaseLayout implements View.OnClickListener {

    private ImageView imageView;
    private TextView headerTextView;
    private TextView textView;
    /**
     * The item shown and opened on click; it stays 0 until an item id is known.
     */
    private int infoId;
    protected String infoType;

    public InfoHomeView(Context context, JSONObject publishJson, String infoType) {
        this(context, publishJson, infoType, 0);
    }

    public InfoHomeView(Context context, JSONObject publishJson, int infoId) {
        this(context, publishJson, null, infoId);
    }

    /**
     * A non-null infoType takes priority over infoId. With a null type and an id of 0 or less,
     * nothing is loaded.
     */
    private InfoHomeView(Context context, JSONObject publishJson, String infoType, int infoId) {
        super(context);

        this.infoType = infoType;
        this.infoId = infoId;

        String btnTextColorString = publishJson.optString("btnTextColor", "").trim();

        // An empty setting gives 0; unreadable text makes Color.parseColor throw.
        int btnTextColor = btnTextColorString.length() == 0 ? 0 : Color.parseColor(btnTextColorString);

        LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot set to true, the layout's views go inside this view, so the lookups
        // below find them.
        View view = inflater.inflate(R.layout.home_view_image_text_item, this, true);

        imageView = (ImageView)view.findViewById(R.id.imageView);

        headerTextView = (TextView)view.findViewById(R.id.headerTextView);
        headerTextView.setText("Het laatste nieuws");
        headerTextView.setTextColor(btnTextColor);
        headerTextView.setVisibility(View.VISIBLE);

        textView = (TextView)view.findViewById(R.id.textView);
        textView.setTextColor(btnTextColor);

        if (infoType != null) {
            loadInfoList();
        }
        else if (infoId > 0) {
            loadInfo(infoId);
        }

        setOnClickListener(this);
    }

    /**
     * First step for the type constructor: fetch the list for the branch stored in preferences, or
     * branch 0 if none is stored, and pass the first item's id to loadInfo.
     */
    private void loadInfoList() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        RequestJsonAsyncTask itemListTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                if (data != null && data instanceof JSONObject) {
                    JSONObject json = (JSONObject)data;
                    JSONArray itemArray = json.optJSONArray("items");
                    // A missing or empty items array, or a first item without a positive id, ends
                    // the chain and leaves the view without content.
                    if (itemArray != null && itemArray.optJSONObject(0) != null) {
                        JSONObject firstItem = itemArray.optJSONObject(0);
                        int itemId = firstItem.optInt("id", 0);
                        if (itemId > 0) {
                            loadInfo(itemId);
                        }
                    }
                }
            }
        }, getContext());
        int branchId = settings.getInt("branchId", 0);
        itemListTask.setRequest("servlet/info?type=" + infoType + "&id=" + branchId);
        itemListTask.execute();
    }

    private void loadInfo(int infoId) {
        // Stored before the request, so a click during loading already opens this item.
        this.infoId = infoId;

        RequestJsonAsyncTask infoTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                if (data != null && data instanceof JSONObject) {
                    JSONObject json = (JSONObject)data;
                    String description = json.optString("description");
                    // optString gives an empty string when description is absent.
                    textView.setText(description);

                    int imageId = json.optInt("imageId", 0);
                    RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler() {
                        @Override
                        public void update(Object data) {
                            imageView.setImageBitmap((Bitmap) data);
                        }
                    }, getContext());
                    // The image size is 70 dp converted to pixels; a missing imageId is still
                    // requested, as 0.
                    imageTask.setRequest(imageId, ViewHelper.scaleDPtoPixel(getContext(), 70));
                    imageTask.execute();
                }
            }
        }, getContext());
        infoTask.setRequest("servlet/info?type=detail&id=" + infoId);
        infoTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Passes the current infoId, which is still 0 if the list step has not yet produced an id.
        FragmentHelper.startActivity(InformationFragment.class, getContext(), infoId);
    }
}
