/*
 * Builds, in code, a vertical layout holding a toolbar bar and a SwipeRefreshLayout that wraps a
 * RefreshListView. setListAdapter and setShowToolBar work before or after super.onCreateView: they
 * store the value and apply it to the views once these exist. onViewCreated applies the back
 * button and background options, then calls fetchData, which every pull calls again. Each load
 * must end with listView.onRefreshComplete to stop the indicator. Row taps reach onItemClick with
 * the row's ViewData id unless the row is marked as a header.
 */
package nl.jalsatia.social.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.main.ThemeHelper;

/**
 * A pull-to-refresh list of ViewData rows with an optional toolbar above it. Subclasses set their
 * adapter and load their data in fetchData, which runs once after onCreateView and again on every
 * pull.
 */
public abstract class ListFragmentBase extends Fragment {

	/**
	 * Set by setListAdapter. Subclasses pass it to their requests, which deliver the response to
	 * its update.
	 */
	protected DataViewAdapter jsonAdapter;
	protected RefreshListView listView;
	/**
	 * Root view. Subclasses may insert views into it, knowing the toolbar sits at index 0 and the
	 * refresh layout after it.
	 */
	protected LinearLayout masterView;
	private RelativeLayout toolbar;
	private boolean showToolBar = false;
	/**
	 * This flag and styleBackground are only read in onViewCreated, so they must be set before the
	 * view is created.
	 */
	private boolean hideBackButton = false;
	private boolean styleBackground = true;
	private boolean allowAdFullscreen = false;

	public abstract void fetchData();

	public abstract void onItemClick(int id, ViewData viewData);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		masterView = new LinearLayout(context);
		masterView.setOrientation(LinearLayout.VERTICAL);
		masterView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		toolbar = new RelativeLayout(context);
		// GONE rather than INVISIBLE, so a hidden bar takes no height.
		toolbar.setVisibility(showToolBar ? View.VISIBLE : View.GONE);
		// a bar's height: the cart icon of CartManager fills the toolbar's height
		masterView.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewHelper.scaleDPtoPixel(context, 56)));

		SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(context);
		listView = new RefreshListView(context, refreshLayout);
		refreshLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetchData();
			}
		});
		// Height 0 with weight 1 lets the list fill whatever height the toolbar leaves.
		masterView.addView(refreshLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// Covers an adapter set before the list existed; setListAdapter handles one set later.
		if (jsonAdapter != null) {
			listView.setAdapter(jsonAdapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every adapter item must be a ViewData, or this cast fails.
				ViewData viewData = (ViewData) parent.getItemAtPosition(position);
				// Header rows are no items
				if (!viewData.getMetaDataBoolean("header", false)) {
					// Qualified so it calls the fragment's abstract method, not this listener's
					// own onItemClick.
					ListFragmentBase.this.onItemClick(viewData.getId(), viewData);
				}
			}
		});
		return masterView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only AppCompat activities are changed; others keep their action bar as it is.
		if (hideBackButton && getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
		if (styleBackground) {
			ThemeHelper.styleBackground(getActivity(), masterView);
		}
		// The first load, repeated whenever the view is created again.
		fetchData();
	}

	/**
	 * Loads the data again.
	 */
	public void update() {
		fetchData();
	}

	/**
	 * Stored for onCreateView while the list does not exist, otherwise set on the list at once.
	 */
	public void setListAdapter(DataViewAdapter adapter) {
		jsonAdapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	public RelativeLayout getToolbar() {
		return toolbar;
	}

	/**
	 * Stored for onCreateView, and applied directly when the bar already exists.
	 */
	public void setShowToolBar(boolean showToolBar) {
		this.showToolBar = showToolBar;
		if (toolbar != null) {
			toolbar.setVisibility(showToolBar ? View.VISIBLE : View.GONE);
		}
	}

	public void setHideBackButton(boolean hideBackButton) {
		this.hideBackButton = hideBackButton;
	}

	public void setStyleBackground(boolean styleBackground) {
		this.styleBackground = styleBackground;
	}

	/**
	 * This app shows no ads; the flag is only kept.
	 */
	public void setAllowAdFullscreen(boolean allowAdFullscreen) {
		this.allowAdFullscreen = allowAdFullscreen;
	}

	/**
	 * The list of a ListFragmentBase; onRefreshComplete ends the pull-to-refresh indicator.
	 */
	public static class RefreshListView extends ListView {
		private SwipeRefreshLayout refreshLayout;

		public RefreshListView(Context context, SwipeRefreshLayout refreshLayout) {
			super(context);
			this.refreshLayout = refreshLayout;
		}

		/**
		 * Called by the subclass adapters after each update to stop the spinner started by a pull.
		 */
		public void onRefreshComplete() {
			refreshLayout.setRefreshing(false);
		}
	}
}
