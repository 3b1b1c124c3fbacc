/*
 * Supplies an ImageFragment when the launching Intent's "activity" extra is "image", and null for
 * any other or missing value.
 */
package nl.jalsatia.social.main;

import android.app.Fragment;

import nl.jalsatia.social.fragments.ImageFragment;

public class BaseActivity extends GenericFragmentActivity {

	@Override
	protected Fragment createFragment() {
		Fragment fragment = null;

		String activity = getIntent().getStringExtra("activity");

		if ("image".equals(activity)) {
			fragment = new ImageFragment();
		}

		return fragment;
	}
}
