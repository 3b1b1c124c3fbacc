/*
 * Contract for home-screen blocks: sizing by aspect ratio, background setters, and resume, pause
 * and stop lifecycle hooks.
 */
package nl.jalsatia.social.views.homeview;

import android.graphics.drawable.Drawable;

public interface HomeView {
    public void setAspectRatio(double aspectRatio);
    public void setBackground(Drawable drawable);
    public void setBackground(int color);

    public void resume();
    public void pause();
    public void stop();
}
