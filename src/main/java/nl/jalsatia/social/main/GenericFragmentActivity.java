/*
 * Hosts a single fragment under a styled toolbar and routes the Back key, the Up button and
 * activity results to it. On first creation the fragment class named by the "class" intent extra
 * is built by reflection and added to the main content area; after recreation the framework's
 * restored copy is looked up instead. The fragment field is the state shared by every handler, and
 * a fragment that implements BackPressedListener gets the first chance at Back and Up before the
 * activity falls back to its default.
 */
package nl.jalsatia.social.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;

/**
 * This Activity has a navigation drawer and provides an easy way to add a
 * dynamic fragment
 */
public class GenericFragmentActivity extends AppCompatActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_navigation_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.styleActionBar(this, actionBar);
        }

        // A null bundle means first creation; on recreation the framework restores the fragment
        // itself, so adding another one here would stack a duplicate into mainContent.
        if (savedInstanceState == null) {
            fragment = createFragment();
            if (fragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Insert fragment into the main content
                transaction.add(R.id.mainContent, fragment);
                transaction.commit();
            }
        } else {
            // The restored fragment still gets back, Up and activity results.
            fragment = getFragmentManager().findFragmentById(R.id.mainContent);
        }
    }

    /**
     * Builds the fragment through its public no-argument constructor; subclasses can override this
     * to supply one directly. Any failure (missing extra, unknown class, a class that is not a
     * Fragment) is logged and yields null, and onCreate then adds nothing.
     */
    protected Fragment createFragment() {
        String fragmentClass = getIntent().getStringExtra("class");
        Fragment fragment = null;

        try {
            fragment = (Fragment) Class.forName(fragmentClass).newInstance();
        } catch (Exception exp) {
            Log.e("Social", "createFragment() failed", exp);
        }

        return fragment;
    }

    @Override
    public void onBackPressed() {
        boolean isHandled = false;

        // The fragment may consume Back (for example to close a search view); only when it returns
        // false does the activity run the default Back behaviour.
        if (fragment != null) {
            if (fragment instanceof BackPressedListener) {
                BackPressedListener backPressedListener = (BackPressedListener) fragment;
                isHandled = backPressedListener.onBackPressed();
            }
        }

        if (!isHandled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        int id = item.getItemId();
        // Up is treated like Back: the fragment may consume it, otherwise the activity finishes.
        // Either way the event is reported as handled, while every other menu item returns false.
        if (id == android.R.id.home) {
            if (fragment != null) {
                if (fragment instanceof BackPressedListener) {
                    BackPressedListener backPressedListener = (BackPressedListener) fragment;
                    isHandled = backPressedListener.onBackPressed();
                }
            }

            if (!isHandled) {
                finish();
            }

            isHandled = true;
        }

        return isHandled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        L.d("GenericFragmentActivity.onActivityResult: Request code " + requestCode + " for fragment " + fragment);

        // Forwards every result to the hosted fragment with the request code unchanged, so the
        // fragment can match it against its own requests.
        if(fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragments can implement this interface if they needs the back pressed event.
     * For example to close a search view
     */
    public interface BackPressedListener {
        /**
         * @return true if the event is handled by this fragment
         */
        boolean onBackPressed();
    }
}
