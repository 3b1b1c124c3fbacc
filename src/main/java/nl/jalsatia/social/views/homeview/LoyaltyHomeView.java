/*
 * Builds a tappable home tile for loyalty points. It inflates an icon-over-text layout and tints
 * both parts from the publish JSON's colours, then fires one JSON request at construction whose
 * answer sets the text. The shown count is the server amount plus the locally held total from
 * LoyaltyHandler, so a missing answer still shows the local points. A tap hands the activity and
 * the "loyalty" key to ActionHelper.
 */
package nl.jalsatia.social.views.homeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyHandler;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyHomeView extends HomeViewBaseLayout implements View.OnClickListener {

    private ImageView imageView;
    private TextView textView;

    public LoyaltyHomeView(Context context, JSONObject publishJson) {
        super(context);
        String btnColorString = publishJson.optString("btnColor", "").trim();
        String btnTextColorString = publishJson.optString("btnTextColor", "").trim();
        // An absent or blank colour becomes 0, which is fully transparent. A non-empty string that
        // Color.parseColor cannot read throws IllegalArgumentException out of the constructor.
        int imageColor = btnColorString.length() == 0 ? 0 : Color.parseColor(btnColorString);
        int textColor = btnTextColorString.length() == 0 ? 0 : Color.parseColor(btnTextColorString);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.home_view_image_text_item_vertical, this, true);
        imageView = (ImageView) view.findViewById(R.id.imageView);

        Drawable drawable = getResources().getDrawable(R.drawable.loyalty);
        // SRC_ATOP paints the colour only where the icon has pixels, so the shape keeps its
        // outline; with colour 0 the icon is drawn unchanged.
        drawable.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(drawable);

        textView = (TextView) view.findViewById(R.id.textView);
        textView.setTextColor(textColor);

        // Loading runs last, after textView is assigned, because the answer handler writes into
        // it.
        setOnClickListener(this);
        loadData();
    }

    private void loadData() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @SuppressLint("NewApi")
            @Override
            public void update(Object data) {
                long localTotal, total;
                try {
                    if (data != null) {
                        JSONObject json = (JSONObject) data;
                        // Server and local points are added: an amount of 120 with a local total
                        // of 30 shows "U heeft 150 punten".
                        if (json.has("amount")) {
                            total = json.getLong("amount");
                            localTotal = LoyaltyHandler.getLocalTotal(getContext());
                            textView.setText("U heeft " + (total + localTotal) + " punten");
                        } else {
                            localTotal = LoyaltyHandler.getLocalTotal(getContext());
                            textView.setText("U heeft " + localTotal + " punten");
                        }
                    } else {
                        // A null answer falls back to the local total alone.
                        localTotal = LoyaltyHandler.getLocalTotal(getContext());
                        textView.setText("U heeft " + localTotal + " punten");
                    }
                } catch (JSONException e) {
                    // On a JSON error the text is left as it was.
                    L.e("Request loyalty error", "Loyalty");
                }
            }
        }, getContext(), true, true);
        task.setRequest("servlet/api/loyalty?action=get&gcmId=" + settings.getString("gcmRegistrationId", null));
        task.execute();
    }

    @Override
    public void onClick(View v) {
        ActionHelper.performAction((AppCompatActivity) getContext(), "loyalty");
    }

}
