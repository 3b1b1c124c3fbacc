/*
 * Checks three separate app rules. RequestJsonAsyncTask must hand over a cached answer at once and
 * a fresh one only when it differs. The order item and loyalty models must list deleted rows and
 * update a row by its row id. DataViewAdapter must bind each value to the matching kind of view.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.data.base.LoyaltyModel;
import nl.jalsatia.social.data.base.OrderItemModel;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void jsonRequestHandsOverTheCachedAnswerFirstAndTheFreshOneOnlyWhenItDiffers() throws Exception {
        AppTestSupport.backend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = "servlet/info?type=information&id=1002";
        // The cache file is named "Social_cache_" plus path.hashCode() and seeded ahead of time so
        // the task finds a cached answer; try-with-resources closes it before the task reads it.
        try (FileOutputStream cache = new FileOutputStream(new File(activity.getCacheDir(), "Social_cache_" + path.hashCode()))) {
            cache.write("{\"items\":[]}".getBytes());
        }
        List<JSONObject> delivered = new ArrayList<>();
        RequestJsonAsyncTask first = new RequestJsonAsyncTask(data -> delivered.add((JSONObject) data), activity);
        first.setRequest(path);
        first.execute();
        // The cached answer is already delivered when execute() returns, before any waiting.
        assertEquals("the cached answer comes at once", "{\"items\":[]}", delivered.get(0).toString());
        waitUntil("the fresh answer", () -> delivered.size() == 2);
        // The fresh answer has a non-empty items array, so it differs from the cached {"items":[]}
        // and is delivered as the second item.
        assertEquals("Over Amersfoort", delivered.get(1).getJSONArray("items").getJSONObject(0).getString("description"));

        // The cache now holds the fresh answer, so this second task hands it over at once, which
        // makes three deliveries.
        RequestJsonAsyncTask again = new RequestJsonAsyncTask(data -> delivered.add((JSONObject) data), activity);
        again.setRequest(path);
        again.execute();
        assertEquals(3, delivered.size());
        AppTestSupport.waitForAnswer(path);
        // The sleep and the main-looper idle give a late delivery time to arrive; the fresh answer
        // equals the cached one, so the count stays at 3.
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("an unchanged answer is not handed over twice", 3, delivered.size());
    }

    @Test
    public void modelsListTheirDeletedRowsAndUpdateARowByItsRowId() throws Exception {
        DatabaseManager db = DatabaseManager.getInstanceAndOpen(RuntimeEnvironment.getApplication());
        try {
            OrderItemModel orderItems = db.getOrderItem();
            // Clearing both tables first keeps rows left by earlier runs out of the counts.
            orderItems.clearTable();
            orderItems.insert(new JSONObject().put("itemId", 402).put("amount", 1));
            orderItems.insert(new JSONObject().put("itemId", 403).put("amount", 2));
            orderItems.deleteById(403);
            // Only item 403 was deleted, so deletedJson lists just that row and not 402.
            JSONArray deleted = orderItems.deletedJson(null);
            assertEquals(1, deleted.length());
            assertEquals(403, deleted.getJSONObject(0).getInt("itemId"));

            LoyaltyModel loyalty = db.getLoyalty();
            loyalty.clearTable();
            loyalty.insert(new JSONObject().put("targetId", "501").put("amount", 10).put("datetime", 1000L));
            // The row read back carries its row id; updating with it changes the amount from 10 to
            // 20 and does not add a second row.
            JSONObject row = loyalty.allJson().getJSONObject(0);
            loyalty.updateOrInsertNotDirty(row.put("amount", 20));
            assertEquals(1, loyalty.allJson().length());
            assertEquals(20, loyalty.allJson().getJSONObject(0).getInt("amount"));
        } finally {
            db.close();
        }
    }

    @Test
    public void adapterBindsEachValueToItsKindOfViewAndSkipsTheRest() throws Exception {
        AppTestSupport.backend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // update is overridden with an empty body because only binding in getView is under test.
        DataViewAdapter adapter = new DataViewAdapter(activity, R.layout.listitem_checkbox) {
            @Override
            public void update(Object data) {
            }
        };
        // This item keeps the adapter's default layout, listitem_checkbox; textViewPrice has no
        // view there, so that value is skipped without an error.
        ViewData checked = new ViewData();
        checked.getViewData().put(R.id.TextViewName, "APK keuring");
        checked.getViewData().put(R.id.CheckBox, true);
        checked.getViewData().put(R.id.textViewPrice, "not in this row");
        ViewData button = new ViewData();
        button.setLayoutId(R.layout.listitem_button);
        button.getViewData().put(R.id.ImageView, new ColorDrawable(0xFF00FF00));
        button.getViewData().put(R.id.TextView, "Bestellen");
        ViewData withImage = new ViewData();
        withImage.setLayoutId(R.layout.listitem);
        // An Integer on an ImageView is an image id: the first getView starts fetching it, and
        // only after it is cached does a later getView bind a drawable.
        withImage.getViewData().put(R.id.imageViewInfo, 13);
        adapter.getViewData().add(checked);
        adapter.getViewData().add(button);
        adapter.getViewData().add(withImage);

        // A null convertView makes the adapter inflate a new row each time.
        View row = adapter.getView(0, null, null);
        assertEquals("APK keuring", ((TextView) row.findViewById(R.id.TextViewName)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.CheckBox)).isChecked());
        View buttonRow = adapter.getView(1, null, null);
        assertEquals("Bestellen", ((TextView) buttonRow.findViewById(R.id.TextView)).getText().toString());
        assertTrue(((ImageView) buttonRow.findViewById(R.id.ImageView)).getDrawable() instanceof ColorDrawable);
        adapter.getView(2, null, null);
        waitUntil("the fetched image", () -> adapter.getImageFromCache(13) != null);
        assertNotNull(((ImageView) adapter.getView(2, null, null).findViewById(R.id.imageViewInfo)).getDrawable());
    }
}
