/*
 * Builds a vertical block of home buttons from the publish JSON. It reads the shared colors, then,
 * for each of btn1 to btn3 whose action key is present, adds a button with its text, action and an
 * icon looked up by resource name to a ButtonRowHomeView.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class ButtonGridHomeView extends HomeViewBaseLayout {

    public ButtonGridHomeView(Context context, JSONObject publishJson) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        // Clears the padding that the base class sets.
        setPadding(0, 0, 0, 0);

        ButtonRowHomeView buttonRowHomeView = null;

        String btnColorString = publishJson.optString("btnColor", "").trim();
        String btnTextColorString = publishJson.optString("btnTextColor", "").trim();
        String btnBackgroundColorString = publishJson.optString("btnBackgroundColor", "").trim();

        // An empty setting gives color 0; a non-empty one that Color.parseColor cannot read throws
        // from the constructor.
        int btnColor = btnColorString.length() == 0 ? 0 : Color.parseColor(btnColorString);
        int btnTextColor = btnTextColorString.length() == 0 ? 0 : Color.parseColor(btnTextColorString);
        if (btnBackgroundColorString.length() != 0) {
            setBackgroundColor(Color.parseColor(btnBackgroundColorString));
        }

        // Because btnNum only runs from 1 to 3, a row is created only once, at the first button
        // present, so every button lands in that one row.
        for (int btnNum = 1; btnNum <= 3; btnNum++) {
            String btnAction = publishJson.optString("btn" + btnNum + "Action", null);
            if (btnAction != null) {
                // A new row starts at btnNum 1, 4, 7 … and at the first button present; other
                // buttons append to the most recent row.
                if (buttonRowHomeView == null || (btnNum - 1) % 3 == 0) {
                    buttonRowHomeView = new ButtonRowHomeView(getContext());
                    LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    buttonRowHomeView.setLayoutParams(layoutParams);
                    addView(buttonRowHomeView);
                }

                // getIdentifier returns 0 when no drawable named home_btn plus the number exists;
                // ButtonRowHomeView then logs the failure and leaves that button out.
                int iconResourceId = getResources().getIdentifier("home_btn" + btnNum, "drawable",
                        getContext().getApplicationContext().getPackageName());

                buttonRowHomeView.addButton(
                        publishJson.optString("btn" + btnNum + "Text"),
                        publishJson.optString("btn" + btnNum + "Action"),
                        iconResourceId,
                        btnColor,
                        btnTextColor);
            }
        }

    }

}
