/*
 * Shows the wash card balance and card label for the signed-in user, and offers one button that
 * opens the login screen and one that opens an external purchase page. The view is built once in
 * onCreateView, which keeps the two text views and the message view's original colors in fields.
 * Each onResume then fetches "servlet/api/totalwash?action=get" and fills those views from the
 * JSON reply. The purchase button depends on a "totalwashUrl" entry in the default shared
 * preferences and is hidden when that entry is absent.
 */
package nl.jalsatia.social.custom.totalwash;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashCardFragment extends Fragment {

    private static final int REQUEST_CONVERT = 1;

    private TextView messageTextView;
    private TextView amountTextView;    
    /**
     * Captured from the message view when the layout is inflated, so that each update can reset
     * the color to the layout's default.
     */
    private ColorStateList defaultTextColors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.totalwashcard_fragment_layout, container, false);

        amountTextView = (TextView)view.findViewById(R.id.textViewAmount);
        messageTextView = (TextView)view.findViewById(R.id.textViewMessage);
        defaultTextColors = messageTextView.getTextColors();

        Button loginButton = (Button)view.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the fragment, so onResume runs again when the user comes back and
                // the balance is reloaded.
                final Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                intent.putExtra("activity", "login");
                startActivity(intent);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Read once each time the view is created, so a changed value takes effect only on the
        // next onCreateView.
        String url = prefs.getString("totalwashUrl", null);

        Button purchaseButton = (Button)view.findViewById(R.id.buttonPurchase);
        if (url != null) {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is inserted between the stored value and the page name, so the
                    // stored URL must end with a slash for the result to be a valid path.
                    String purchaseUrl = url + "purchase.aspx";

                    // ACTION_VIEW passes the page to whichever installed app handles the URI,
                    // usually a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl));
                    getActivity().startActivity(intent);
                }
            });
        } else {
            purchaseButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the balance and card label are refetched each time the fragment
        // comes back into view.
        updateData();
        ThemeHelper.styleBackground(getActivity(), this.getView());
        super.onResume();
    }

    /**
     * Requests the card data asynchronously. The handler receives the parsed JSON reply, or null,
     * and rewrites both text views.
     */
    private void updateData() {
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            @SuppressLint("NewApi")
            public void update(Object data) {
                try {
                    if (data != null) {
                        JSONObject json = (JSONObject)data;

                        L.d(json);

                        if (json.has("amount")) {
                            // The amount is in cents. For example, 1234 divided by 100 gives 12.34
                            // and shows "U heeft € 12.34". String.format uses the default locale,
                            // so a locale with a decimal comma shows 12,34.
                            long amount = json.getLong("amount");

                            amountTextView.setText("U heeft \u20ac " + 
                                                   String.format("%.02f", (double)amount / 100));

                            // A JSON null card shows "Niet bekend". A reply with no "card" key
                            // makes getString throw, which ends in the catch below.
                            String card = json.isNull("card") ? "Niet bekend" : json.getString("card");
                            messageTextView.setText("Waspas: " + card);
                            messageTextView.setTextColor(defaultTextColors);
                        } else {
                            // A reply without "amount" gets the same zero state as a null reply.
                            amountTextView.setText("U heeft \u20ac 0.00");
                            messageTextView.setText("Waspas: Niet bekend");
                            messageTextView.setTextColor(defaultTextColors);
                        }
                    } else {
                        amountTextView.setText("U heeft \u20ac 0.00");
                        messageTextView.setText("Waspas: Niet bekend");
                        messageTextView.setTextColor(defaultTextColors);
                    }
                } catch (JSONException e) {
                    // When getLong or getString fails, the views keep whatever text they showed
                    // before.
                    L.e("Request washcard error", "Loyalty");
                }
            }
        }, getActivity(), true, true);
        task.setRequest("servlet/api/totalwash?action=get");
        task.execute();
    }
}
