/*
 * Shows a customer portal login page inside a WebView. It does so only when a positive portal
 * number is stored in the default preferences. The page is wrapped in a locally built HTML
 * document whose iframe prefills the stored customer number once it loads. The WebView's state is
 * saved with the fragment and restored on recreation instead of loading the page again.
 */
package nl.jalsatia.social.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;

public class OptifileAppointmentFragment extends Fragment {

    private WebView webView;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the container's layout parameters are not
        // applied.
        View v = inflater.inflate(R.layout.appointment_fragment_layout, null);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setHasOptionsMenu(true);
        // Without a positive number, the bare layout is returned and webView stays null.
        int optifileCustomerNumber = settings.getInt("optifileCustomerNumber", 0);

        String referer = settings.getString("referer", null);

        if (optifileCustomerNumber > 0) {
            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar);
            progressBar.setVisibility(ProgressBar.INVISIBLE);

            webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setJavaScriptEnabled(true);

            // Only one company gets a custom background colour. All others keep the default.
            switch (settings.getInt("companyId", 0)) {
                case Constants.COMPANYID_SCHIPPERS:
                    webView.setBackgroundColor(Color.rgb(138, 0, 0));
                    break;
                default:
                    break;
            }

            // A restored WebView keeps its page and history, so the login document is not rebuilt.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                final String url = "http://" + optifileCustomerNumber + ".optifile.net/CustomerPortal/CustomerLogin.aspx";
                // With no stored customer number, the login field is prefilled with "0".
                final long customerNumber = settings.getLong("customernumber", 0L);
                final String userAgent = "Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LRX21O) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.93 Mobile Safari/537.36";
                webView.getSettings().setUserAgentString(userAgent);

                // The stored CSS is appended after the built-in rules, so it can override them.
                // The empty default adds nothing.
                final String css = settings.getString("webtabCss", "");
                
                // Show the login page in an iframe and prefill the customer number once it has loaded
                webView.loadDataWithBaseURL(referer,
                        "<head><style>" +
                                "\thtml, body, iframe { height: 100%; width: 100%; margin: 0px; }  iframe { padding: 5px; } " + css +
                                "</style><script>" +
                                "\tfunction init() {  " +
                                "\tdocument.getElementById('MainContent_CustomerID').value = '" + customerNumber + "'; " +
                                "\t}" +
                                "</script></head>" +
                                "<body>" +
                                "<iframe onload='init()' " +
                                "\t\tframeborder='0' scrolling='no' seamless " +
                                "\t\tsrc='" + url + "'>" +
                                "</iframe>" +
                                "</body>",
                        null, "UTF-8", null);
            }
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The placeholder entry keeps the bundle non-empty even when webView is null and saves
        // nothing.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        if (webView != null)
            webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
