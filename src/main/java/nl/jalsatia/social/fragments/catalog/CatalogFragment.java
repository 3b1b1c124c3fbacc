/*
 * Lists a product catalog as category rows and item rows, and drives drill-down and search by
 * starting new activities with intent extras. onCreateView reads the category id, title and search
 * text from the launching intent; fetchData picks a server request, and the inner JSONAdapter
 * turns the JSON reply into list rows. The category tree of the current catalog is kept in static
 * fields shared by every instance, so deeper levels filter it locally by parentId instead of
 * requesting it again. Tapping a category opens another catalog screen or a map, tapping an item
 * opens the item screen, and submitting a search opens a catalog screen for the query.
 */
package nl.jalsatia.social.fragments.catalog;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SearchView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.PublishInfoManager;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends ListFragmentBase
{
    /**
     * Id of the catalog that categoryJsonArray belongs to; fetchData drops the cached array
     * whenever the configured id differs.
     */
    private static int catalogId = 0;
    private String search;
    private int categoryId;
    /**
     * Every category of the current catalog from the last "category" reply; null until that reply
     * arrives or after the catalog changes.
     */
    private static JSONArray categoryJsonArray;
    private String catalogTitle;
    private boolean isAppshop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The "appshop" preference turns on the toolbar with the cart.
        isAppshop = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("appshop", false);
        if (isAppshop)
        {
            setShowToolBar(true);
        }

        // 0 when the extra is absent, which selects categories whose parentId is 0.
        categoryId = getActivity().getIntent().getIntExtra("id", 0);
        catalogTitle = getActivity().getIntent().getStringExtra("catalogTitle");
        search = getActivity().getIntent().getStringExtra("search");

        setHasOptionsMenu(true);

        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));

        Intent intent = getActivity().getIntent();
        // For a search intent, the query replaces any "search" extra read above.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            search = intent.getStringExtra(SearchManager.QUERY);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (isAppshop)
        {
            CartManager.getInstance(getActivity()).initToolbar(getToolbar());
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Chooses one of three requests: a search gives an item search; a cached tree gives the items
     * of categoryId; otherwise all categories are requested. For example, on a first open with an
     * empty cache and no search, the category list is fetched, and the next fetchData for the same
     * catalog requests the items of categoryId.
     */
    @Override
    public void fetchData()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The catalog id comes from the company or the branch preference, depending on
        // "catalogFromCompany".
        boolean catalogFromCompany = settings.getBoolean("catalogFromCompany", false);
        int newCatalogId;
        if (catalogFromCompany)
            newCatalogId = settings.getInt("companyId", 0);
        else
            newCatalogId = settings.getInt("branchId", 0);

        // Switching catalogs invalidates the shared tree, so the next request fetches the
        // categories of the new catalog.
        if (newCatalogId != catalogId)
        {
            catalogId = newCatalogId;
            categoryJsonArray = null;
        }

        // A title from the intent wins; otherwise the stored preference, then the literal default.
        if (catalogTitle == null)
            catalogTitle = settings.getString("catalogTitle", "Producten");

        if (search != null || categoryJsonArray != null)
        {
            RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
            if (search != null)
                task.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&search=" + Uri.encode(search));
            else
                task.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&nativeId=" + categoryId);

            task.execute();
        }
        else if (categoryJsonArray == null)
        {
            RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
            task.setRequest("servlet/catalog/category?action=all&id=" + catalogId);
            task.execute();
        }

        if (isAppshop)
        {
            // The cart is refreshed on every fetch while the app shop is on.
            CartManager.getInstance(getActivity()).refresh();
        }
    }

    @Override
    public void onItemClick(int id, ViewData viewData)
    {
        // Category rows open either a map or a new catalog screen one level deeper, carrying the
        // category id and its name as title; other rows open the item detail screen.
        if (viewData.getMetaDataBoolean("category", false))
        {
            if (viewData.getMetaDataBoolean("showMap", false))
            {
                FragmentHelper.startActivity(CatalogMapFragment.class, getActivity(), viewData.getId());
            }
            else
            {
                Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                intent.putExtra("activity", "catalog");
                intent.putExtra("id", viewData.getId());
                intent.putExtra("catalogTitle", viewData.getMetaDataString("catalogTitle"));
                startActivity(intent);
            }
        }
        else
        {
            Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
            intent.putExtra("activity", "catalogitem");
            intent.putExtra("id", viewData.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int frontColor = Color.parseColor(settings.getString("headerTextColor", "#000000"));

        // The search action appears only on the top-level screen without an active search.
        if (search == null && categoryId == 0)
        {
            BitmapDrawable d = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_search);
            d.setColorFilter(frontColor, PorterDuff.Mode.SRC_ATOP);
            // Item id 2 is the same id handled in onOptionsItemSelected.
            MenuItem searchMenuItem = menu.add(0, 2, 0, "Zoeken").setIcon(d);
            searchMenuItem.setActionView(new SearchView(getActivity()));
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchManager systemService = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            // These are framework-internal view ids looked up by name; each may not exist in a
            // given SearchView, hence the null checks before colouring.
            int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(searchSrcTextId);
            if (searchTextView != null)
            {
                searchTextView.setTextColor(frontColor);
            }
            int searchMagIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView searchImage = (ImageView) searchView.findViewById(searchMagIconId);
            if (searchImage != null)
                searchImage.setColorFilter(frontColor, PorterDuff.Mode.SRC_ATOP);

            int searchCloseIconId = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeIcon = (ImageView) searchView.findViewById(searchCloseIconId);
            if (closeIcon != null)
                closeIcon.setColorFilter(frontColor, PorterDuff.Mode.SRC_ATOP);

            if (searchView != null)
            {
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        // Typing changes nothing; only a submitted query acts.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {
                        // The query goes in the "search" extra, which onCreateView of the new
                        // screen reads.
                        Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                        intent.putExtra("activity", "catalog");
                        intent.putExtra("search", query);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both cases break without setting handled, so false is returned for every item and the
        // event is left to other handlers.
        boolean handled = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                break;
            case 2:
                break;
        }
        return handled;
    }

    /**
     * Rebuilds the whole row list from each JSON reply that RequestJsonAsyncTask delivers, using
     * the shared category cache for category rows.
     */
    public class JSONAdapter extends DataViewAdapter
    {
        public JSONAdapter(Activity activity, int listViewItemId)
        {
            super(activity, listViewItemId);
        }

        @Override
        public void update(Object data)
        {
            JSONObject json = (JSONObject) data;

            // Every reply replaces all rows; a null reply leaves the list empty but still ends the
            // refresh below.
            items.clear();
            if (json != null)
            {
                try
                {
                    if (json.has("items"))
                    {
                        // A "category" reply replaces the shared cache for this catalog.
                        if (json.has("type") && "category".equals(json.getString("type")))
                            categoryJsonArray = json.getJSONArray("items");

                        // Without a search, category rows come from the cache filtered by parentId
                        // equal to categoryId; with categoryId 5, only entries whose parentId is 5
                        // are shown. A header is added before the first match only, so no header
                        // appears when nothing matches. This loop relies on categoryJsonArray
                        // being filled.
                        if (search == null)
                        {
                            for (int i = 0; i < categoryJsonArray.length(); i++)
                            {
                                JSONObject jsonObject = categoryJsonArray.getJSONObject(i);
                                if (jsonObject.getInt("parentId") != categoryId)
                                    continue;

                                ViewData viewData = ViewDataHelper.createForCategory(jsonObject);
                                if (items.size() == 0)
                                {
                                    ViewData header = ViewDataHelper.createHeader();
                                    String category = PublishInfoManager.getInstance(CatalogFragment.this.getActivity()).getStringForLocale("categories", CatalogFragment.this.getResources().getString(R.string.category));
                                    header.getViewData().put(R.id.GroupHeader, category);
                                    items.add(header);
                                }
                                // The category name is kept as "catalogTitle" so onItemClick can
                                // pass it to the next screen as its title.
                                viewData.setMetaData("catalogTitle", jsonObject.getString("name"));
                                items.add(viewData);
                            }
                        }

                        // Item rows are built only from replies that are not of type "category",
                        // with one header carrying catalogTitle before the first item.
                        if (!json.has("type") || !"category".equals(json.getString("type")))
                        {
                            // Item rows are skipped when the fragment has no activity or intent by
                            // the time the reply arrives.
                            if (CatalogFragment.this.getActivity() != null && CatalogFragment.this.getActivity().getIntent() != null)
                            {
                                JSONArray jsonArray = json.getJSONArray("items");
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    ViewData viewData = ViewDataHelper.createForCatalogItem(jsonObject);

                                    if (i == 0)
                                    {
                                        ViewData header = ViewDataHelper.createHeader();
                                        header.getViewData().put(R.id.GroupHeader, catalogTitle);
                                        items.add(header);
                                    }

                                    items.add(viewData);
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Parse errors are logged; rows added before the error stay in the list.
                    L.e("JSONAdapter.update", e);
                }
            }

            // Runs for every outcome so the pull-to-refresh indicator stops and the list redraws.
            CatalogFragment.this.listView.onRefreshComplete();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            if (view != null)
            {
                // Each row is styled from its position and the total row count.
                ThemeHelper.styleListItem(view, position, items.size());
            }

            return view;
        }
    }
}
