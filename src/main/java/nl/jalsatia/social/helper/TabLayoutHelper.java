/*
 * Links a TabLayout to a ViewPager, then puts an icon on each tab if the pager's adapter also
 * implements IconPagerAdapter. The adapter's drawable wins over its resource id.
 */
package nl.jalsatia.social.helper;

import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Builds the tabs of a TabLayout from the pages of a ViewPager, with the title and icon that the
 * adapter gives for each page.
 */
public class TabLayoutHelper {

	/**
	 * An adapter gives each page's icon here. Returning a null drawable makes setupWithViewPager
	 * ask for the resource id instead, and an id of 0 leaves the tab without an icon.
	 */
	public interface IconPagerAdapter {
		int getPageTitleIconRes(int position);

		Drawable getPageTitleIconDrawable(int position);
	}

	public static void setupWithViewPager(TabLayout tabLayout, ViewPager viewPager) {
		// This must run first because it creates the tabs that the loop below counts and
		// decorates.
		tabLayout.setupWithViewPager(viewPager);
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter instanceof IconPagerAdapter) {
			IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				Drawable drawable = iconAdapter.getPageTitleIconDrawable(i);
				if (drawable != null) {
					tab.setIcon(drawable);
				} else if (iconAdapter.getPageTitleIconRes(i) != 0) {
					tab.setIcon(iconAdapter.getPageTitleIconRes(i));
				}
			}
		}
	}
}
