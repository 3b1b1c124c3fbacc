/*
 * Builds a tappable home tile for a wash card. It inflates the icon-over-text layout, tints both
 * parts from the publish JSON's colours, then fetches the card once at construction. When the
 * answer is a JSON object with an amount, the text ends up showing the card number after "Waspas:
 * ". Any other answer shows "Waspas: Niet bekend". A tap hands the activity and the "washcard" key
 * to ActionHelper.
 */
package nl.jalsatia.social.views.homeview.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;
import nl.jalsatia.social.views.homeview.HomeViewBaseLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashCardHomeView extends HomeViewBaseLayout implements View.OnClickListener {

    private ImageView imageView;
    private TextView textView;

    public TotalWashCardHomeView(Context context, JSONObject publishJson) {
        super(context);
        String btnColorString = publishJson.optString("btnColor", "").trim();
        String btnTextColorString = publishJson.optString("btnTextColor", "").trim();
        // Blank colours become 0, which is fully transparent. An unreadable non-empty string makes
        // Color.parseColor throw out of the constructor.
        int imageColor = btnColorString.length() == 0 ? 0 : Color.parseColor(btnColorString);
        int textColor = btnTextColorString.length() == 0 ? 0 : Color.parseColor(btnTextColorString);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.home_view_image_text_item_vertical, this, true);
        imageView = (ImageView) view.findViewById(R.id.imageView);

        Drawable drawable = getResources().getDrawable(R.drawable.washcard);
        // SRC_ATOP tints only the icon's opaque pixels, and colour 0 leaves the icon unchanged.
        drawable.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(drawable);

        textView = (TextView) view.findViewById(R.id.textView);
        textView.setTextColor(textColor);

        setOnClickListener(this);
        loadData();
    }

    private void loadData() {
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @SuppressLint("NewApi")
            @Override
            public void update(Object data) {
                try {
                    if (data != null) {
                        JSONObject json = (JSONObject) data;
                        L.d(json);
                        if (json.has("amount")) {
                            // Update value on screen
                            long total = json.getLong("amount");
                            // The amount is in cents: 1250 formats as "12.50", using the decimal
                            // separator of the default locale.
                            textView.setText("U heeft € " + String.format("%.02f",(double)total/100));
                            // The card number then replaces the amount, next to 'Waspas'.
                            String cardId = json.isNull("card") ? "Niet bekend" : json.getString("card");
                            textView.setText("Waspas: " + cardId);
                        } else {
                            // Without an amount the card counts as unknown, even if a card field
                            // is present.
                            textView.setText("Waspas: Niet bekend");
                        }
                    } else {
                        textView.setText("Waspas: Niet bekend");
                    }
                } catch (JSONException e) {
                    // On a JSON error the text keeps whatever it showed before.
                    L.e("Request washcard error", "Loyalty");
                }
            }
        }, getContext(), true, true);
        task.setRequest("servlet/api/totalwash?action=get");
        task.execute();
    }

    @Override
    public void onClick(View v) {
        ActionHelper.performAction((AppCompatActivity) getContext(), "washcard");
    }

}
