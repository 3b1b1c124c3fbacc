/*
 * Robolectric tests of the home screen variants: the drawer home with its home views and menu, the
 * button grid and slideshow home views on their own, a paused home that receives a media list, and
 * the tabbed home. Views are found by their visible text through shows(). Background answers are
 * let in either with waitUntil or with settle(), which sleeps and runs the main looper in turns.
 * The slideshow tests check that a stopped or paused view ignores answers arriving later: they
 * keep a drawable or a cache file as a marker and check it after settling.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.main.MainActivityBase;
import nl.jalsatia.social.main.MainNavigationDrawer;
import nl.jalsatia.social.views.homeview.ButtonGridHomeView;
import nl.jalsatia.social.views.homeview.SlideShowHomeView;

@RunWith(RobolectricTestRunner.class)
public class HomesTest {

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches without regard to case and on any text
     * that contains the search string. A label such as "Afspraak" therefore also matches a longer
     * text that contains it.
     */
    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void drawerHomeShowsItsHomeViewsAndDrawerItemsOpenTheirScreens() throws Exception {
        AppTestSupport.loginAs("jan", "geheim1");
        // The points are read from the backend user before the home starts, so the text the home
        // shows can be built from the same value.
        long points = AppTestSupport.backendUser("jan").getLong("points");
        MainNavigationDrawer home = AppTestSupport.startWithBranch(MainNavigationDrawer.class).get();
        View root = home.getWindow().getDecorView();

        waitUntil("the latest news", () -> shows(root, "Winterbanden actie"));
        waitUntil("the points", () -> shows(root, "U heeft " + points + " punten"));
        waitUntil("the wash card", () -> shows(root, "Waspas: Niet bekend"));
        assertTrue(shows(root, "U bent aangemeld bij Lanritix Utrecht"));
        assertTrue(shows(root, "Afspraak"));
        // The home views sit two container levels below mainContent, and the first of them must be
        // the slideshow; the casts fail if that nesting differs.
        ViewGroup homeViews = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.mainContent)).getChildAt(0)).getChildAt(0);
        SlideShowHomeView slideShow = (SlideShowHomeView) homeViews.getChildAt(0);
        // A TransitionDrawable or a BitmapDrawable on any ImageView child counts as a slideshow
        // image having been shown.
        waitUntil("a slideshow image", () -> {
            for (int i = 0; i < slideShow.getChildCount(); i++) {
                View child = slideShow.getChildAt(i);
                if (child instanceof ImageView && (((ImageView) child).getDrawable() instanceof TransitionDrawable
                        || ((ImageView) child).getDrawable() instanceof BitmapDrawable)) {
                    return true;
                }
            }
            return false;
        });

        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        Menu items = drawer.getMenu();
        assertEquals("Nieuws", items.getItem(0).getTitle().toString());
        assertEquals("Lanritix Utrecht", ((TextView) drawer.getHeaderView(0).findViewById(R.id.headerTextView)).getText().toString());
        items.performIdentifierAction(2, 0); // "Producten"
        // Starting screens can also record intents without a component, so started intents are
        // skipped until one names its component; that intent must open the catalog.
        Intent catalog = shadowOf(home).getNextStartedActivity();
        while (catalog.getComponent() == null) {
            catalog = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("catalog", catalog.getStringExtra("activity"));
    }

    /** Lets background answers come in for a while, running the main looper between them. */
    private static void settle() throws Exception {
        // Ten rounds of 100 ms give answers about one second in total to come in, with the main
        // looper run after each round.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void buttonGridStartsItsRowAtTheFirstButtonPresent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the second button is configured, and the grid must still show that button's text.
        ButtonGridHomeView grid = new ButtonGridHomeView(activity, new JSONObject("{\"btn2Action\": \"contact\", \"btn2Text\": \"Contact\"}"));
        assertTrue(shows(grid, "Contact"));
    }

    @Test
    public void pausedHomeStartsNoSlideshowWhenItsMediaListComes() throws Exception {
        // Waits for the slideshow's media list request to be answered, then pauses the home before
        // anything else arrives.
        ActivityController<MainActivity> controller = AppTestSupport.startWithBranch();
        MainActivity home = controller.get();
        AppTestSupport.waitForAnswer("servlet/mediarelation?action=list&nativeType=home&nativeId=1001&id=1001");
        controller.pause();
        settle();
        ImageView image = (ImageView) home.findViewById(R.id.imageView);
        // A red ColorDrawable serves as a marker. The update with media 16 comes in while the home
        // is paused, and after settling the very same drawable object must still be shown.
        ColorDrawable shown = new ColorDrawable(Color.RED);
        image.setImageDrawable(shown);
        home.update(new JSONObject("{\"items\": [{\"mediaId\": 16}]}"));
        settle();
        assertSame(shown, image.getDrawable());
    }

    @Test
    public void slideShowStoppedBeforeItsAnswersShowsNothingMore() throws Exception {
        AppTestSupport.backend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        activity.setContentView(screen);

        // The early view, for branch 1001, is stopped before its media list request is answered;
        // the wait lets that answer arrive after the stop.
        SlideShowHomeView early = new SlideShowHomeView(activity, 1001);
        screen.addView(early);
        early.stop(); // before its media list came
        AppTestSupport.waitForAnswer("servlet/mediarelation?action=list&nativeType=home&nativeId=1001&id=1001");

        SlideShowHomeView late = new SlideShowHomeView(activity, 1002);
        screen.addView(late);
        // The late view gets its media list directly through update, so its first image is fetched
        // at once.
        late.update(new JSONObject("{\"items\": [{\"mediaId\": 16}]}")); // its media list
        // the first image is fetched; the view stops before it is handed over
        File imageCache = new File(activity.getCacheDir(), "Social_cache_"
                + ("http://localhost:18080/servlet/media?action=image&width=1600&id=16&height=" + ViewHelper.scaleDPtoPixel(activity, 150)).hashCode());
        // The image URL asks for width 1600 and a height of 150 dp in pixels. The cache file's
        // name is "Social_cache_" plus that URL's hashCode. The loop waits up to 15 s for the
        // file, which marks the image as fetched.
        long end = System.currentTimeMillis() + 15000;
        while (!imageCache.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the image is fetched", imageCache.exists());
        // The 200 ms pause and the stop put the stop between the fetch and the handover. After
        // settling, the first child of the view must still have no drawable.
        Thread.sleep(200);
        late.stop();
        settle();
        assertNull(((ImageView) late.getChildAt(0)).getDrawable());
    }

    @Test
    public void tabbedHomeShowsOneTabPerModuleAndNotificationsSelectTheirTab() throws Exception {
        // The tabbed home shows one tab per module in this fixed order; indexes into titles are
        // used later to pick tabs.
        MainActivityBase home = AppTestSupport.startWithBranch(MainActivityBase.class).get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals("[Nieuws, Informatie, Producten, Kaart, In de buurt, Scannen, Sparen, Timer, Afspraak, Vragen, Contact]", titles.toString());

        // Selecting the Contact tab and idling must move the pager to the same index. The page
        // then loads the contact address.
        tabs.getTabAt(titles.indexOf("Contact")).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(titles.indexOf("Contact"), pager.getCurrentItem());
        waitUntil("the contact page", () -> shows(pager, "Stationsplein 1"));

        // A new home started with the loyaltyNotification extra must open on the "Sparen" tab.
        MainActivityBase again = Robolectric.buildActivity(MainActivityBase.class,
                new Intent().putExtra("loyaltyNotification", true)).setup().get();
        assertEquals(titles.indexOf("Sparen"), ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
