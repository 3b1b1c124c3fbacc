/*
 * Base for home-screen blocks: a full-width LinearLayout with standard padding that can take its
 * height from its width. Its lifecycle hooks are empty, for subclasses to override.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import nl.jalsatia.social.R;

public abstract class HomeViewBaseLayout extends LinearLayout implements HomeView {
    /**
     * Height as a multiple of width; 0 means the layout is measured normally.
     */
    private double aspectRatio;

    public HomeViewBaseLayout(Context context) {
        super(context);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(layoutParams);

        int paddingH = getResources().getDimensionPixelSize(R.dimen.home_view_margin_horizontal);
        int paddingV = getResources().getDimensionPixelSize(R.dimen.home_view_margin_vertical);
        this.setPadding(paddingH, paddingV, paddingH, paddingV);
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (aspectRatio == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // getSize ignores the spec's mode, so the given width is used as an exact size
            // whatever the parent allows.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);

            // Width 1080 with ratio 0.5 gives an exact height of 540; the cast drops any fraction.
            int height = (int) (aspectRatio * width);

            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
    }

    @Override
    public void setBackground(int color) {
        super.setBackgroundColor(color);
    }
}
