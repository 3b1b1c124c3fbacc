/*
 * Robolectric tests of the shop catalog against a local test backend: an item screen that adds to
 * the cart, a cart screen that changes amounts and pays, the cart manager syncing with the
 * backend, the item image viewer, the category map and the contact page's panorama. Every test
 * starts from the state the setup method leaves: preferences for a logged-in user on a
 * shop-enabled branch, no cart manager instance and an empty order item table. The cart manager
 * singleton and the backend's recorded users both carry state between steps, so the tests read
 * both to check that the local and remote carts agree.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.list;
import static nl.lanritix.AppTestSupport.row;
import static nl.lanritix.AppTestSupport.text;
import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanoramaFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.main.BaseActivity;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.GenericFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Runs before every test so no cart leaks from one test into the next. The preferences are
     * written with commit so they are in place before any screen reads them. The cart manager
     * singleton is destroyed so the next getInstance builds a new one. The order item table is
     * cleared so no cart is left on disk.
     */
    @Before
    public void loggedInOnTheShopBranch() throws Exception {
        AppTestSupport.backend();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("companyId", 12345).putInt("branchId", 1001).putBoolean("appshop", true)
                .putBoolean("loginRegistered", true).putString("username", "jan").putString("password", "geheim1").commit();
        // getInstance(null) only checks for an existing instance here; destroying it makes the
        // next getInstance called with a context build a fresh manager.
        if (CartManager.getInstance(null) != null) {
            CartManager.getInstance(null).destroy();
        }
        // a new install: no cart on the device
        DatabaseManager db = DatabaseManager.getInstanceAndOpen(RuntimeEnvironment.getApplication());
        // The try/finally closes the database even when clearing the table throws, so it is not
        // left open for the screens started later.
        try {
            db.getOrderItem().clearTable();
        } finally {
            db.close();
        }
    }

    /**
     * Opens the catalog item screen for the given id and waits until its list has more than two
     * rows. The tests read rows 0 to 2 (title, description, price) and click row 3, so with fewer
     * rows those lookups would fail.
     */
    private static BasePortraitActivity itemScreen(int id) throws Exception {
        BasePortraitActivity screen = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "catalogitem").putExtra("id", id)).setup().get();
        waitUntil("the item", () -> list(screen).getAdapter().getCount() > 2);
        return screen;
    }

    @Test
    public void itemGoesIntoTheCartWhichIsKeptSyncedAndPaid() throws Exception {
        // Item 401 is listed at € 89.95, and the totals checked below are built on that price.
        BasePortraitActivity itemScreen = itemScreen(401);
        ListView list = list(itemScreen);
        assertEquals("Kleine beurt", text(row(list, 0), R.id.textViewTitle));
        assertEquals("Wat doen wij", text(row(list, 1), R.id.textViewTitle));
        assertEquals("Prijs: € 89.95", text(row(list, 2), R.id.textViewPrice));
        // Clicking row 3 twice adds the item twice, which the cart later shows as "2x".
        list.performItemClick(row(list, 3), 3, 0);
        list.performItemClick(row(list, 3), 3, 0);

        itemScreen.findViewById(1).performClick(); // the cart icon of the toolbar
        // The cart is the activity the item screen started next; its list fills asynchronously, so
        // the test waits for it before reading any row.
        GenericFragmentActivity cartScreen = AppTestSupport.startNext(itemScreen);
        ListView cart = list(cartScreen);
        // Row 1 holds the item's line, and it reads "2x" only once both additions have reached the
        // cart.
        waitUntil("the cart", () -> cart.getAdapter().getCount() > 1 && text(row(cart, 1), R.id.TextViewAmount).equals("2x"));
        // Decreasing from 2 to 1 must update the row and the total at once: one item at 89.95
        // gives € 89.95 in row 3.
        row(cart, 1).findViewById(R.id.ButtonDecrease).performClick();
        assertEquals("1x", text(row(cart, 1), R.id.TextViewAmount));
        assertEquals("€ 89.95", text(row(cart, 3), R.id.TextViewTotal));
        // The change must also reach the backend, so the recorded user's cart must hold one item
        // with amount 1. A user without a cart counts as an empty item list, so the wait keeps
        // polling instead of throwing.
        waitUntil("the cart at the backend", () -> {
            JSONObject jan = AppTestSupport.backend().recorded("users").getJSONObject(0);
            JSONArray items = jan.has("cart") ? jan.getJSONObject("cart").getJSONArray("items") : new JSONArray();
            return items.length() == 1 && items.getJSONObject(0).getInt("amount") == 1;
        });

        // The pay row is row 5, so the test waits until the list has six rows before clicking it.
        waitUntil("the pay row", () -> cart.getAdapter().getCount() == 6);
        cart.performItemClick(row(cart, 5), 5, 0);
        // Paying starts an activity whose "id" extra is a payment URL ending in a number.
        waitUntil("the payment page", () -> shadowOf(cartScreen).peekNextStartedActivity() != null);
        String payment = shadowOf(cartScreen).getNextStartedActivity().getStringExtra("id");
        assertTrue(payment, payment.matches("http://localhost:18080/pay/\\d+"));
        // That trailing number must appear quoted in the backend user's orders, which ties the
        // payment page to an order the backend recorded.
        assertTrue(AppTestSupport.backendUser("jan").getJSONArray("orders").toString().contains("\"" + payment.substring(payment.lastIndexOf('/') + 1) + "\""));

        // a restart reads the cart from the database
        CartManager.getInstance(null).destroy();
        // After the instance is destroyed, a manager built again with a context must still report
        // amount 1 for the first item.
        assertEquals(1, CartManager.getInstance(cartScreen).getItems()[0].getAmount());
    }

    /**
     * Covers an item that is removed and then added again before the backend confirms the removal.
     * The late confirmation must not take the new line out of the cart.
     */
    @Test
    public void itemAddedAgainRightAfterItsRemovalStaysInTheCart() throws Exception {
        BasePortraitActivity itemScreen = itemScreen(401);
        ListView list = list(itemScreen);
        list.performItemClick(row(list, 3), 3, 0);
        itemScreen.findViewById(1).performClick();
        GenericFragmentActivity cartScreen = AppTestSupport.startNext(itemScreen);
        ListView cart = list(cartScreen);
        waitUntil("the cart", () -> cart.getAdapter().getCount() > 1 && text(row(cart, 1), R.id.TextViewAmount).equals("1x"));
        // Decreasing the only unit, at amount 1, removes the line locally.
        row(cart, 1).findViewById(R.id.ButtonDecrease).performClick();
        // added again before the backend has confirmed the removal
        list.performItemClick(row(list, 3), 3, 0);
        // Right after it is added again, the cart holds exactly one line with amount 1.
        assertEquals(1, CartManager.getInstance(null).getItems().length);
        assertEquals(1, CartManager.getInstance(null).getItems()[0].getAmount());
        // Waits for the backend to show one cart item. The sleep and the main looper idle that
        // follow let any late answer be handled before the last check.
        waitUntil("the cart at the backend", () -> {
            JSONObject jan = AppTestSupport.backendUser("jan");
            return jan.has("cart") && jan.getJSONObject("cart").getJSONArray("items").length() == 1;
        });
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, CartManager.getInstance(null).getItems().length);
    }

    @Test
    public void cartReadFromTheBackendIsKeptWhenAChangeIsConfirmed() throws Exception {
        // Seeds the backend with a two-line cart before any manager exists: item 402 once and item
        // 403 four times. The refresh must therefore fetch this cart from the backend.
        AppTestSupport.backendUser("jan").put("cart", new JSONObject("{\"orderId\": 0, \"shippingId\": 0, \"items\": ["
                + "{\"itemId\": 402, \"name\": \"Grote beurt\", \"amount\": 1, \"price\": 189.95, \"index\": 1},"
                + "{\"itemId\": 403, \"name\": \"Winterband 16 inch\", \"amount\": 4, \"price\": 79.5, \"index\": 2}]}"));
        // A bare activity gives the cart manager a context without opening any catalog screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CartManager cartManager = CartManager.getInstance(activity);
        cartManager.refresh();
        waitUntil("the backend's cart", () -> cartManager.getItems().length == 2);
        // Raising item 403 from 4 to 5 sends a change, and the wait looks for amount 5 in the
        // backend's second item.
        cartManager.increase(403);
        waitUntil("the confirmed change", () -> {
            JSONArray items = AppTestSupport.backendUser("jan").getJSONObject("cart").getJSONArray("items");
            return items.length() == 2 && items.getJSONObject(1).getInt("amount") == 5;
        });
        // The sleep and idle let the confirmation's answer be handled. Afterwards the local cart
        // must still hold both lines in the backend's order: 402 first, then 403 at amount 5.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, cartManager.getItems().length);
        assertEquals(402, cartManager.getItems()[0].getItemId());
        assertEquals(5, cartManager.getItems()[1].getAmount());
    }

    @Test
    public void headerImageOpensTheImageViewerOverTheItemMedia() throws Exception {
        BasePortraitActivity itemScreen = itemScreen(401);
        ListView list = list(itemScreen);
        // The header image gets its drawable asynchronously, and the click only counts once the
        // drawable is there.
        waitUntil("the header image", () -> ((ImageView) row(list, 0).findViewById(R.id.imageView)).getDrawable() != null);
        row(list, 0).findViewById(R.id.imageView).performClick();

        // The click starts the viewer; "Volgende" steps to the next medium. The button must be
        // disabled by the time the second click returns.
        BaseActivity viewer = AppTestSupport.startNext(itemScreen);
        ImageView image = (ImageView) viewer.findViewById(R.id.image);
        waitUntil("the first image", () -> image.getDrawable() != null);
        AppTestSupport.clickText(viewer, "Volgende");
        assertEquals(false, ((TextView) AppTestSupport.clickText(viewer, "Volgende")).isEnabled());
    }

    @Test
    public void mapShowsTheCategoryItemsAndOpensOne() throws Exception {
        // Hosts the map fragment in the generic fragment activity for category 304. The markers
        // appear as views carrying the item names, so finding the name exactly once means the
        // markers are drawn.
        GenericFragmentActivity mapScreen = Robolectric.buildActivity(GenericFragmentActivity.class,
                new Intent().putExtra("class", CatalogMapFragment.class.getName()).putExtra("id", 304)).setup().get();
        waitUntil("the markers", () -> {
            ArrayList<View> found = new ArrayList<>();
            mapScreen.getWindow().getDecorView().findViewsWithText(found, "Bandenhotel Nieuwegein", View.FIND_VIEWS_WITH_TEXT);
            return found.size() == 1;
        });
        // Clicking another item's name must start the catalog item screen for id 404.
        AppTestSupport.clickText(mapScreen, "Wasstraat Utrecht");
        Intent item = shadowOf(mapScreen).getNextStartedActivity();
        assertEquals("catalogitem", item.getStringExtra("activity"));
        assertEquals(404, item.getIntExtra("id", 0));
    }

    @Test
    public void contactVirtualTourOpensThePanorama() throws Exception {
        BasePortraitActivity contact = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "contact")).setup().get();
        View tour = contact.findViewById(R.id.virtualTourLayout);
        // The virtual tour row becomes visible only after the screen has loaded, so the test waits
        // for that before clicking it.
        waitUntil("the virtual tour row", () -> tour.getVisibility() == View.VISIBLE);
        tour.performClick();

        BasePortraitActivity streetView = AppTestSupport.startNext(contact);
        // The panorama is detected through a view whose text names the panorama; exactly one such
        // view must exist.
        waitUntil("the panorama", () -> {
            ArrayList<View> found = new ArrayList<>();
            streetView.getWindow().getDecorView().findViewsWithText(found, "Street View pano-utrecht-1 (90.0, 0.0)", View.FIND_VIEWS_WITH_TEXT);
            return found.size() == 1;
        });
    }
}
