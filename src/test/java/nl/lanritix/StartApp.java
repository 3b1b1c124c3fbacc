/*
 * Opens the home screen on a branch, waits for the slideshow image, then draws the whole window at
 * phone size into one bitmap twice: once to start the cross-fade and again after it has run. The
 * picture is written as a PNG, and the toolbar title, its menu items and each visible home button
 * with its action are printed. Apart from the wait, nothing is asserted.
 */
package nl.lanritix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import nl.jalsatia.social.R;

/**
 * The start: launches the app as Android would (here under Robolectric) with the backend stand-in
 * running, picks the first branch, saves a picture of the screen to target/start-screen.png and
 * prints the visible home buttons and the action bar. The screen is a phone's: 1080 x 1920 pixels at
 * 3 pixels a dp. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.startWithBranch().get();
        AppTestSupport.waitUntil("the slideshow", () -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() instanceof TransitionDrawable);

        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly 1080 x 1920, so draw fills
        // the bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // the slideshow's cross-fade starts at the first drawing and takes a second
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // 1100 ms is the one-second fade plus a margin, so this second drawing shows the finished
        // image over the first.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Action bar: " + toolbar.getTitle());
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            System.out.println("Action bar item: " + toolbar.getMenu().getItem(i).getTitle());
        }
        for (int id : new int[]{R.id.textViewLeftRow1, R.id.textViewMiddleRow1, R.id.textViewRightRow1,
                R.id.textViewLeftRow2, R.id.textViewMiddleRow2, R.id.textViewRightRow2}) {
            TextView button = (TextView) activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                // The action comes from the view tag keyed by R.string.TAG_BUTTON_ACTION.
                System.out.println("Home button: " + button.getText() + " -> " + button.getTag(R.string.TAG_BUTTON_ACTION));
            }
        }
        System.out.println("Screen saved to target/start-screen.png");
    }
}
