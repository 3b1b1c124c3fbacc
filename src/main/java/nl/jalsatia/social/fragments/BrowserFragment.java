/*
 * Shows a web page inside the app and lets the toolbar's back item step back through its history.
 * When the view is created, the page comes from a URL set earlier through setUrl or, failing that,
 * from the hosting activity's "id" intent extra, and only http or https addresses are loaded. A
 * saved instance state restores the WebView's own history instead. Links open inside the same
 * WebView, and after each page finishes, user-configured CSS from shared preferences is injected
 * into the page. The url field is shared by setUrl and onCreateView, and setUrl loads immediately
 * only once the WebView exists.
 */
package nl.jalsatia.social.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;

import nl.jalsatia.social.R;

public class BrowserFragment extends Fragment {
    private WebView webView;
    /**
     * Set through setUrl; when it is non-null at view creation it takes precedence over the intent
     * extra.
     */
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = null;
        setHasOptionsMenu(true);

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.INTERNET);

        // Without the INTERNET permission no layout is inflated, this method returns null and
        // webView stays null.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            v = inflater.inflate(R.layout.browser_fragment_layout, null);
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final ProgressBar pb = (ProgressBar)v.findViewById(R.id.ProgressBar);
            pb.setVisibility(ProgressBar.VISIBLE);
            webView = (WebView)v.findViewById(R.id.webView);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);

            // A restored state brings back the WebView's history and current page, so neither the
            // url field nor the intent is consulted.
            if (savedInstanceState != null) {
                // load webview state.
                webView.restoreState(savedInstanceState);
            } else {
                Intent intent = getActivity().getIntent();
                if (url == null) {
                    url = intent.getStringExtra("id");
                }
                // Only http and https URLs are loaded; a null, schemeless or other-scheme value
                // leaves the WebView blank.
                if (isWebUrl(url)) {
                    webView.loadUrl(url);
                }
            }

            webView.setWebViewClient(new WebViewClient() {
                private final int PAGE_STARTED = 1;
                private final int PAGE_REDIRECTED = 2;
                // Set by the callbacks below to remember which one ran most recently before a page
                // finished.
                private int webViewPreviousState;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link is loaded in this same WebView rather than handed to another app;
                    // returning true tells the WebView this call has handled it.
                    webViewPreviousState = PAGE_REDIRECTED;
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    webViewPreviousState = PAGE_STARTED;
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The progress bar is hidden only when onPageStarted was the latest callback;
                    // a finish that follows a redirect leaves it showing.
                    if(webViewPreviousState == PAGE_STARTED) {
                        pb.setVisibility(ProgressBar.INVISIBLE);
                    }

                    // Pages whose lower-cased URL contains the fixed host substring get no custom
                    // CSS; every other page does.
                    if(url != null && url.toLowerCase(Locale.getDefault()).indexOf("pay.nl") == -1) {
                        String css = settings.getString("webtabCss", "");
                        // Escape the CSS so it stays inside the single-quoted JavaScript string
                        css = css.replace("\\", "\\\\").replace("'", "\\'");
                        // Newlines are flattened because a raw newline would end the single-quoted
                        // JavaScript string; for example "a {\n color: red }" becomes "a {  color:
                        // red }".
                        css = css.replace('\n', ' ');
                        String js = "var styleNode = document.createElement('style'); ";
                        js += "styleNode.id = 'webViewCustomCss'; ";
                        js += "styleNode.type = 'text/css'; ";
                        js += "styleNode.innerHTML = ' " + css + " '; ";
                        js += "document.getElementsByTagName('head')[0].appendChild(styleNode);";

                        // Loading a javascript: URL runs the script in the page now shown, adding
                        // the style node to its head.
                        view.loadUrl("javascript:" + js);
                    }
                    super.onPageFinished(view, url);
                }
            });
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        BitmapDrawable backIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.navigation_back);
        // The back icon is tinted with the headerTextColor preference, default black; the stored
        // value must be a colour string that Color.parseColor accepts.
        backIcon.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "Vorige").setIcon(backIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Menu.FIRST + 1 is the id of the back item added in onCreateOptionsMenu.
        if (item.getItemId() == Menu.FIRST + 1) {
            webView.goBack();
            result = true;
        } else if (item.getItemId() == Menu.FIRST + 2) {
            webView.goForward();
            result = true;
        }
        if(result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fixed string entry is stored next to the WebView state; nothing in this class reads it
        // back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Stores the URL for a later onCreateView and, once the WebView exists, loads it at once
     * without the http/https check used at view creation.
     */
    public void setUrl(String url) {
        this.url = url;

        if(webView != null) {
            webView.loadUrl(url);
        }
    }
}
