package nl.jalsatia.social.fragments;

import android.app.Fragment;

/**
 * Placeholder until its own issue lands.
 */
public class StreetViewFragment extends Fragment {
}
