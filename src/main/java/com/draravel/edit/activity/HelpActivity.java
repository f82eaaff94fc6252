package com.draravel.edit.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import java.util.Locale;

import unnamed.R;
import unnamed.AppHelper;
import unnamed.ThemeUtils;
import unnamed.BaseActivity;

/**
 * Shows help pages in a WebView under a toolbar whose title follows the page title and whose
 * custom view is a loading spinner. onCreate builds the views, configures the WebView and loads
 * the start page. The clients then keep the title current, hide the spinner when a page finishes,
 * and route links. Back walks the WebView history before closing, and the menu's home item reloads
 * the start page.
 */
public class HelpActivity extends BaseActivity {

    public WebView webView;
    public ProgressBar progressBar;

    public final void loadHelpPage() {

        if (webView != null) {
            final boolean dark = ThemeUtils.isDarkTheme(this);
            // The flag passed to the web settings is the inverse of the dark-theme check,
            // recomputed on every load.
            AppHelper.applyWebSettings(webView.getSettings(), !dark);

            webView.loadUrl("https://docs.example/editor/help.html");
        }

    }

    public final void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public final void showProgress(boolean show) {

        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        View frame = findViewById(R.id.frame);
        frame.setBackground(ThemeUtils.getDrawable(this, ThemeUtils.isDarkTheme(this) ? R.attr.contentShadow
                : R.attr.topShadow));

        progressBar = new ProgressBar(this);
        // 32 density-independent pixels converted to pixels; for example, density 2.0 gives a 64
        // px square.
        int size = Math.round(getResources().getDisplayMetrics().density * 32);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        if (getSupportActionBar() != null)
            getSupportActionBar().setCustomView(progressBar);

        // Shown at once because the first load starts at the end of onCreate; onPageFinished hides
        // it.
        progressBar.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webView);
        // Together with LOAD_NO_CACHE below, every page is fetched again rather than read from the
        // cache.
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                setActionBarTitle(title);

            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                setActionBarTitle(view.getTitle());

                showProgress(false);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Prefixes are compared in lower case with a fixed locale, so "MAILTO:" also
                // matches and the result does not depend on the device language.
                if (url.toLowerCase(Locale.ENGLISH).startsWith("mailto:") ||
                        url.toLowerCase(Locale.ENGLISH).startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Every other link loads in this WebView and shows the spinner again.
                    // Returning true tells the WebView not to handle the URL itself, since it is
                    // already dealt with here.
                    view.loadUrl(url);
                    showProgress(true);
                }

                return true;
            }

        });

        // Set before loadHelpPage below, so the first page already runs with JavaScript enabled
        // and without the cache.
        if (webView.getSettings() != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        loadHelpPage();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.home_page);
        item.setIcon(ThemeUtils.isDarkTheme(this) ? R.drawable.l_home : R.drawable.d_home);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history and finishes only when none is left; the key is
        // consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The spinner is shown first because onPageFinished is what hides it again.
                showProgress(true);
                loadHelpPage();
                break;

            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, whether or not it was handled.
        return true;
    }

}
