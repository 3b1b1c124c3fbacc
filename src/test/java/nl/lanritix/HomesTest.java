package nl.lanritix;

import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.MainActivityBase;
import nl.jalsatia.social.main.MainNavigationDrawer;
import nl.jalsatia.social.views.homeview.SlideShowHomeView;

@RunWith(RobolectricTestRunner.class)
public class HomesTest {

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void drawerHomeShowsItsHomeViewsAndDrawerItemsOpenTheirScreens() throws Exception {
        AppTestSupport.loginAs("jan", "geheim1");
        long points = AppTestSupport.backendUser("jan").getLong("points");
        MainNavigationDrawer home = AppTestSupport.startWithBranch(MainNavigationDrawer.class).get();
        View root = home.getWindow().getDecorView();

        waitUntil("the latest news", () -> shows(root, "Winterbanden actie"));
        waitUntil("the points", () -> shows(root, "U heeft " + points + " punten"));
        waitUntil("the wash card", () -> shows(root, "Waspas: Niet bekend"));
        assertTrue(shows(root, "U bent aangemeld bij Lanritix Utrecht"));
        assertTrue(shows(root, "Afspraak"));
        ViewGroup homeViews = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.mainContent)).getChildAt(0)).getChildAt(0);
        SlideShowHomeView slideShow = (SlideShowHomeView) homeViews.getChildAt(0);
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
        Intent catalog = shadowOf(home).getNextStartedActivity();
        while (catalog.getComponent() == null) {
            catalog = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("catalog", catalog.getStringExtra("activity"));
    }

    @Test
    public void tabbedHomeShowsOneTabPerModuleAndNotificationsSelectTheirTab() throws Exception {
        MainActivityBase home = AppTestSupport.startWithBranch(MainActivityBase.class).get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals("[Nieuws, Informatie, Producten, Kaart, In de buurt, Scannen, Sparen, Timer, Afspraak, Vragen, Contact]", titles.toString());

        tabs.getTabAt(titles.indexOf("Contact")).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(titles.indexOf("Contact"), pager.getCurrentItem());
        waitUntil("the contact page", () -> shows(pager, "Stationsplein 1"));

        MainActivityBase again = Robolectric.buildActivity(MainActivityBase.class,
                new Intent().putExtra("loyaltyNotification", true)).setup().get();
        assertEquals(titles.indexOf("Sparen"), ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
