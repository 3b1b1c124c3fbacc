/*
 * Lays out a horizontal row of equally wide buttons, each an icon above text, and each hands its
 * action string to ActionHelper when clicked. addButton records the button's data and rebuilds
 * every child view, so the row always matches the full list.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;

public class ButtonRowHomeView extends HomeViewBaseLayout implements HomeView {

    /**
     * Kept in insertion order, which is the left-to-right order of the buttons.
     */
    private ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();

    public ButtonRowHomeView(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void addButton(String text, String action, int imageResourceId, int imageColor, int textColor) {
        ButtonInfo buttonInfo = new ButtonInfo();
        buttonInfo.text = text;
        buttonInfo.action = action;
        buttonInfo.imageResourceId = imageResourceId;
        buttonInfo.imageColor = imageColor;
        buttonInfo.textColor = textColor;

        this.buttons.add(buttonInfo);

        updateButtons();
    }

    private void updateButtons() {
        // Rebuilding from scratch lets every weight change as the number of buttons grows.
        this.removeAllViews();

        // Equal shares: three buttons get about 0.333 each.
        float weight = 1f / this.buttons.size();

        for (final ButtonInfo buttonInfo : this.buttons) {
            try {
                TextView textView = new TextView(getContext());
                textView.setText(buttonInfo.text);
                textView.setTextColor(buttonInfo.textColor);

                Drawable buttonDrawable = getResources().getDrawable(buttonInfo.imageResourceId);
                // SRC_ATOP tints the icon's opaque pixels with imageColor; color 0 is fully
                // transparent and leaves the icon unchanged.
                buttonDrawable.setColorFilter(buttonInfo.imageColor, PorterDuff.Mode.SRC_ATOP);

                int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.home_view_image_size);
                // setCompoundDrawables uses the bounds already set on the drawable, so they must
                // be set first.
                buttonDrawable.setBounds(0, 0, imageSize, imageSize);

                textView.setCompoundDrawables(null, buttonDrawable, null, null);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.home_view_text_size_large));
                textView.setGravity(Gravity.CENTER);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view's context must be an AppCompatActivity, or this cast fails when
                        // the button is clicked.
                        ActionHelper.performAction((AppCompatActivity)getContext(), buttonInfo.action);
                    }
                });

                // Width 0, so the weight alone shares the row out.
                LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);

                textView.setLayoutParams(layoutParams);

                this.addView(textView);

            } catch (Exception ex) {
                // A button that fails, for example one with an unknown icon resource, is logged
                // and skipped; the other buttons are still added.
                L.e(ex);
            }
        }
    }

    public class ButtonInfo {
        public String text;
        public String action;
        public int imageResourceId;
        public int imageColor;
        public int textColor;
    }
}
