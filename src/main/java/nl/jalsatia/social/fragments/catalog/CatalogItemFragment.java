package nl.jalsatia.social.fragments.catalog;

import android.app.Fragment;

/**
 * Placeholder until its own issue lands.
 */
public class CatalogItemFragment extends Fragment {
}
