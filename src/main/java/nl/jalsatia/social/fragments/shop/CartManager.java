/*
 * Keeps one shared shopping cart in memory, mirrors it into a local database table, and syncs it
 * with the shop server. Each change to items or shipping follows the same order: edit the
 * in-memory list, write the item to the database, update the toolbar label and listeners, then PUT
 * the whole cart when the login preference is set. Removed items are only flagged deleted until an
 * "ok" server reply, when deleted rows are purged, dirty flags cleared and the list reloaded from
 * the database. refresh instead replaces local items and shipping options with the server's copy.
 * pay asks the server for a payment URL for the current order and opens it in a browser screen.
 */
package nl.jalsatia.social.fragments.shop;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartManager {

    /**
     * Null until getInstance receives a non-null activity, and again after destroy.
     */
    private static CartManager instance;

    /**
     * Holds soft-deleted entries too, until the server confirms them; getItems and getTotal skip
     * those, while updateServer sends every entry.
     */
    private List<OrderItem> items = new ArrayList<>();
    private List<Shipping> shippings = new ArrayList<>();
    /**
     * Context for database, preferences, network tasks and views; each getInstance call with a
     * non-null activity replaces it.
     */
    private Activity activity;
    /**
     * Stays 0 until refresh or a server reply supplies an id; sent with every PUT and used in the
     * pay request path.
     */
    private int orderId;
    /**
     * 0 when nothing is chosen or the server sent none; getSelectedShipping then finds a match
     * only if some option has id 0.
     */
    private int selectedShippingId;
    /**
     * notifyCartChanged iterates a clone, so a listener may add or remove listeners inside its
     * callback.
     */
    private ArrayList<CartListener> cartListeners = new ArrayList<>();
    /**
     * Null until initToolbar runs; updateToolbarText does nothing while it is null.
     */
    private TextView toolbarTextView;


    /**
     * Loads the persisted items so the cart survives a restart; the database is closed in finally
     * even if the read throws.
     */
    private CartManager(Activity activity) {
        this.activity = activity;

        DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
        try {
            items = db.getOrderItem().getOrderItems();
        } finally {
            db.close();
        }
    }

    /**
     * With no instance and a null activity this returns null, so callers passing null must handle
     * it. With an instance, a non-null activity replaces the held one so later database and UI
     * work use the newest screen.
     */
    public static CartManager getInstance(Activity activity) {
        if (instance == null) {
            if (activity != null) {
                instance = new CartManager(activity);
            }
        } else {
            if (activity != null) {
                instance.activity = activity;
            }
        }
        return instance;
    }

    /**
     * Only drops the static reference; objects already holding this instance keep working, and the
     * next getInstance reads the cart from the database again.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * The new listener is called at once so it renders the current cart. Null is ignored; adding
     * the same listener twice means two calls per change.
     */
    public void addCartListener(CartListener cartListener) {
        if (cartListener != null) {
            cartListeners.add(cartListener);
            cartListener.onCartChanged(this);
        }
    }

    public void removeCartListener(CartListener cartListener) {
        cartListeners.remove(cartListener);
    }

    /**
     * Merges by item id. Example: the cart holds item 7 with amount 2 and item 7 arrives with
     * amount 3, giving amount 5 marked dirty; if that entry was soft-deleted, its amount is reset
     * to 0 first, giving 3. An unknown item is appended as the passed object. Returns true once
     * the database write completes.
     */
    public boolean add(OrderItem item) {
        boolean added = false;

        try {
            OrderItem updateOrInsertItem = null;
            int highestIndex = 0;
            for (OrderItem loopItem : items) {
                // The loop does not stop at a match, so highestIndex covers every entry, deleted
                // ones included.
                if (loopItem.getItemId() == item.getItemId()) {
                    // A removed item that the server has not dropped yet comes back with the new
                    // amount only.
                    if (loopItem.isDeleted()) {
                        loopItem.setDeleted(false);
                        loopItem.setAmount(0);
                    }
                    loopItem.setAmount(loopItem.getAmount() + item.getAmount());
                    loopItem.setDirty(true);
                    updateOrInsertItem = loopItem;
                    added = true;
                }
                highestIndex = Math.max(highestIndex, loopItem.getIndex());
            }

            if (!added) {
                items.add(item);
                updateOrInsertItem = item;
            }

            // Index 0 counts as unassigned. Example: existing indexes 1, 2 and 4 give the new item
            // index 5; a merged entry keeps its own index.
            if (updateOrInsertItem.getIndex() == 0) {
                updateOrInsertItem.setIndex(highestIndex + 1);
            }

            DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
            try {
                db.getOrderItem().updateOrInsert(updateOrInsertItem);
                added = true;
            } finally {
                db.close();
            }

            // Listeners and the toolbar update before the network call, so the screen never waits
            // on the server.
            notifyCartChanged();
            updateServer();
        } catch (JSONException e) {
            L.e(e);
        }

        return added;
    }

    public boolean increase(int itemId) {
        return addAmountToItem(1, itemId);
    }

    public boolean decrease(int itemId) {
        return addAmountToItem(-1, itemId);
    }

    /**
     * A negative amount that would bring the count to zero or below becomes a soft removal.
     * Example: amount 3 with -2 becomes 1; amount 1 with -1 calls remove. An unknown id changes
     * nothing and returns false, but listeners are still notified and the server still updated.
     */
    public boolean addAmountToItem(int amount, int itemId) {
        boolean changed = false;

        try {
            for (OrderItem orderItem : items) {
                if (orderItem.getItemId() == itemId) {
                    if (amount < 0 && orderItem.getAmount() <= -amount) {
                        // remove notifies and syncs on its own, and the steps after the loop do it
                        // once more.
                        changed = remove(itemId);
                    } else {
                        orderItem.setDirty(true);
                        orderItem.setAmount(orderItem.getAmount() + amount);
                        DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                        try {
                            db.getOrderItem().updateOrInsert(orderItem);
                            changed = true;
                        } finally {
                            db.close();
                        }
                    }
                    // Only the first entry with this id is changed.
                    break;
                }
            }

            notifyCartChanged();
            updateServer();
        } catch (JSONException e) {
            L.e(e);
        }

        return changed;
    }

    /**
     * Soft delete: the entry stays in memory and in the database, flagged deleted and dirty, so
     * the next PUT reports it; it is purged after an "ok" reply. Returns false when the id is not
     * in the cart.
     */
    public boolean remove(int itemId) {
        boolean removed = false;

        try {
            for (OrderItem orderItem : items) {
                if (orderItem.getItemId() == itemId) {
                    orderItem.setDirty(true);
                    orderItem.setDeleted(true);

                    DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                    try {
                        db.getOrderItem().updateOrInsert(orderItem);
                        removed = true;
                    } finally {
                        db.close();
                    }

                    break;
                }
            }

            notifyCartChanged();
            updateServer();
        } catch (JSONException e) {
            L.e(e);
        }

        return removed;
    }

    /**
     * Builds a new array on every call, leaving out soft-deleted entries.
     */
    public OrderItem[] getItems() {
        List<OrderItem> notDeletedItems = new ArrayList<>();
        for (OrderItem orderItem : items) {
            if (!orderItem.isDeleted()) {
                notDeletedItems.add(orderItem);
            }
        }
        return notDeletedItems.toArray(new OrderItem[0]);
    }

    /**
     * Sums amount times price over non-deleted items, then adds the selected shipping price.
     * Example: 2 × 3.50 plus 1 × 1.00 plus shipping 4.95 gives 12.95.
     */
    public double getTotal() {
        double total = 0.0;
        for (OrderItem orderItem : items) {
            if (!orderItem.isDeleted()) {
                total += orderItem.getAmount() * orderItem.getPrice();
            }
        }
        Shipping shipping = getSelectedShipping();
        if (shipping != null) {
            total += shipping.getPrice();
        }
        return total;
    }

    public Shipping[] getShippings() {
        return shippings.toArray(new Shipping[0]);
    }

    /**
     * Null and reselecting the current id are ignored, so no redundant notify or PUT happens.
     */
    public void setSelectedShipping(Shipping shipping) {
        if (shipping != null && shipping.getId() != selectedShippingId) {
            this.selectedShippingId = shipping.getId();
            notifyCartChanged();
            updateServer();
        }
    }

    /**
     * Returns null when no loaded option has the selected id, for instance before the shipping
     * list arrives.
     */
    public Shipping getSelectedShipping() {
        if (shippings != null) {
            for (Shipping shipping : shippings) {
                if (shipping.getId() == selectedShippingId) {
                    return shipping;
                }
            }
        }
        return null;
    }

    /**
     * On login the local cart is pushed to the server; in either case the label and listeners
     * refresh.
     */
    public void loginChanged() {
        boolean isLoggedIn = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("loginRegistered", false);
        if (isLoggedIn) {
            updateServer();
        }
        notifyCartChanged();
    }

    /**
     * Runs the requests from the UI thread; does nothing while no activity is held.
     */
    public void refresh() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    refreshOnMainThread();
                }
            });
        }
    }

    /**
     * Starts two independent requests whose replies can arrive in either order; each one notifies
     * listeners on its own, so the total may first be computed against an older shipping list.
     */
    private void refreshOnMainThread() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing branch id yields the path "api/shop/shipping/0".
        int branchId = prefs.getInt("branchId", 0);

        RequestJsonAsyncTask cartTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object result) {
                if (result != null) {
                    try {
                        JSONObject root = (JSONObject) result;
                        L.i("CartManager: " + root.toString(3));
                        // Missing keys fall back to 0, which clears the order id and shipping
                        // choice.
                        orderId = root.optInt("orderId", 0);
                        selectedShippingId = root.optInt("shippingId", 0);
                        JSONArray itemsJsonArray = root.optJSONArray("items");
                        // The server cart replaces the in-memory list and the local database
                        // wholesale, so a later reload from the database gives the same items.
                        items.clear();
                        DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                        try {
                            db.getOrderItem().clearTable();
                            if (itemsJsonArray != null) {
                                for (int i = 0; i < itemsJsonArray.length(); i++) {
                                    // An element that fails to parse ends the loop; the catch
                                    // below logs it and listeners are not notified for this reply.
                                    OrderItem item = new OrderItem(itemsJsonArray.getJSONObject(i));
                                    items.add(item);
                                    db.getOrderItem().updateOrInsert(item);
                                }
                            }
                        } finally {
                            db.close();
                        }

                        notifyCartChanged();

                    } catch (Exception e) {
                        L.e("CartManager.refresh", e);
                    }
                }
            }
        }, activity, true, true);
        cartTask.setRequest("api/shop/cart");
        cartTask.execute();

        RequestJsonAsyncTask shippingTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object result) {
                if (result != null) {
                    try {
                        JSONObject shippingsRoot = (JSONObject) result;
                        L.i("CartManager: " + shippingsRoot.toString(3));
                        JSONArray itemsJsonArray = shippingsRoot.optJSONArray("items");
                        // The shipping options are replaced wholesale and are not stored in the
                        // database.
                        shippings.clear();
                        if (itemsJsonArray != null) {
                            for (int i = 0; i < itemsJsonArray.length(); i++) {
                                Shipping shipping = new Shipping(itemsJsonArray.getJSONObject(i));
                                shippings.add(shipping);
                            }
                        }

                        notifyCartChanged();

                    } catch (Exception e) {
                        L.e("CartManager.refresh", e);
                    }
                }
            }
        }, activity, true, true);
        L.i("Shipping refresh: api/shop/shipping/" + branchId);
        shippingTask.setRequest("api/shop/shipping/" + branchId);
        shippingTask.execute();
    }

    /**
     * Does nothing when not logged in, so dirty and deleted flags stay in the database until a
     * later sync. Otherwise sends the order id, shipping id and every item, including deleted and
     * unchanged ones, as a PUT to the cart endpoint.
     */
    private void updateServer() {

        boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("loginRegistered", false);

        if (loggedIn) {
            try {
                JSONObject json = new JSONObject();
                JSONArray jsonItemArray = new JSONArray();

                json.put("orderId", orderId);
                json.put("shippingId", selectedShippingId);
                json.put("items", jsonItemArray);
                for (OrderItem item : items) {
                    jsonItemArray.put(item.toJson());
                }

                L.i("CartManager.updateServer post: " + json.toString(3));

                PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("api/shop/cart", new RequestDataHandler() {
                    @Override
                    public void update(Object json) {
                        if (json instanceof JSONObject) {
                            JSONObject jsonResult = (JSONObject) json;

                            try {
                                L.i("CartManager.updateServer: " + jsonResult.toString(3));
                                // A null or absent id keeps the current orderId, so the first sync
                                // can receive an id while later ones keep it.
                                if (!jsonResult.isNull("id")) {
                                    orderId = jsonResult.getInt("id");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Update dirty status to false
                            if ("ok".equals(jsonResult.optString("status"))) {

                                DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                                try {
                                    db.getOrderItem().removeDeleted();
                                    db.getOrderItem().resetDirty();
                                    // items is reassigned from the database, so rows purged by
                                    // removeDeleted drop out of memory and earlier references to
                                    // list entries are no longer the held ones.
                                    items = db.getOrderItem().getOrderItems();
                                } finally {
                                    db.close();
                                }
                            }
                        }
                    }
                }, activity, true, true);
                postTask.setPut(true);
                postTask.execute(json);
            } catch (JSONException e) {
                L.e(e);
            }
        }
    }

    /**
     * Also refreshes the toolbar label, so every notify path keeps the shown total current.
     */
    private void notifyCartChanged() {
        updateToolbarText();
        for (CartListener cartListener : (ArrayList<CartListener>) cartListeners.clone()) {
            cartListener.onCartChanged(this);
        }
    }

    /**
     * Adds a cart icon and a total label to the given toolbar, both opening the cart screen. Each
     * call adds new views and replaces toolbarTextView, so only the latest label is updated
     * afterwards.
     */
    public void initToolbar(RelativeLayout toolbar) {
        final int marginToolbar = ViewHelper.scaleDPtoPixel(activity, 3);

        // Listener to open shopping cart
        View.OnClickListener onCartClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                FragmentHelper.startActivity(CartFragment.class, activity);
            }
        };

        ImageView imageView = new ImageView(activity);
        imageView.setId(1);
        RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
                ViewHelper.scaleDPtoPixel(activity, 50),
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        paramsImage.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsImage.setMargins(marginToolbar * 2, marginToolbar, marginToolbar, marginToolbar);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        BitmapDrawable d = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.cart);
        imageView.setImageDrawable(d);
        imageView.setLayoutParams(paramsImage);
        imageView.setOnClickListener(onCartClickListener);
        toolbar.addView(imageView);

        toolbarTextView = new TextView(activity);
        RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        paramsText.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsText.setMargins(marginToolbar, marginToolbar, marginToolbar * 2, marginToolbar);
        toolbarTextView.setLayoutParams(paramsText);
        toolbarTextView.setTypeface(null, Typeface.BOLD);
        toolbarTextView.setOnClickListener(onCartClickListener);
        toolbar.addView(toolbarTextView);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        // Header colours are optional preferences; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse, and that is not caught here.
        if (settings.getString("headerColor", null) != null) {
            int color = Color.parseColor(settings.getString("headerColor", null));
            toolbar.setBackgroundColor(color);
        }

        if (settings.getString("headerTextColor", null) != null) {
            int color = Color.parseColor(settings.getString("headerTextColor", null));
            // The text colour also tints the cart icon so both match the header.
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            toolbarTextView.setTextColor(color);
        }

        updateToolbarText();
    }

    private void updateToolbarText() {
        if (toolbarTextView != null) {
            double total = getTotal();
            // String.format uses the default locale, so 12.95 may show as "€ 12.95" or "€ 12,95".
            toolbarTextView.setText("\u20ac " + String.format("%.2f", total));
        }
    }

    /**
     * Requests a payment URL for the current orderId, which is 0 if no server reply has assigned
     * one. The browser screen opens only when the reply holds a non-empty url.
     */
    public void pay() {
        RequestJsonAsyncTask payTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object result) {
                if (result != null) {
                    try {
                        JSONObject payRoot = (JSONObject) result;
                        L.i("CartManager pay: " + payRoot.toString(3));

                        String paymentUrl = payRoot.optString("url");
                        // optString gives "" for a reply without a url.
                        if (paymentUrl.length() > 0) {
                            L.i("CartManager payment url: " + paymentUrl);
                            FragmentHelper.startActivity(BrowserFragment.class, activity, paymentUrl);
                        }
                    } catch (Exception e) {
                        L.e("CartManager.refresh", e);
                    }
                }
            }
        }, activity, true, true);
        payTask.setRequest("api/shop/pay/" + orderId);
        payTask.execute();
    }

    /**
     * Called on every cart change and once when registered, on the thread that made the change.
     */
    public interface CartListener {

        void onCartChanged(CartManager cartManager);
    }


}
