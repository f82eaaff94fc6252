/*
 * Robolectric tests for HelpActivity. One follows the web view through loading the help page,
 * following a link, handing a mailto link to another app and walking back through history until
 * the activity finishes. The other checks the height of the light theme's top shadow.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * HELP must match the address that the activity loads when it starts.
     */
    private static final String HELP = "https://docs.example/editor/help.html";
    private static final String PAGE = "https://docs.example/editor/page.html";

    private static void back(HelpActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsTheHelpPageAndBackWalksTheHistory() {
        // Robolectric's WebView loads nothing: it records the URLs, and the test plays the engine.
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(HELP, web.getLastLoadedUrl());
        // Each page the test treats as loaded is pushed by hand so that back can find it.
        web.pushEntryToHistory(HELP);
        ActionBar actionBar = activity.getSupportActionBar();
        // While a page loads, the progress bar is shown as the action bar's custom view.
        assertSame(activity.progressBar, actionBar.getCustomView());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // From here on pages finish loading; the home page item reloads the help page.
        web.performSuccessfulPageLoadClientCallbacks();
        assertTrue(shadowOf(activity).clickMenuItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(HELP, actionBar.getTitle());

        // A web link is taken over (the method returns true) and loaded in the same view, which
        // shows the bar again.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, PAGE));
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        web.pushEntryToHistory(PAGE);
        web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "mailto:help@docs.example");
        // A mailto link starts a VIEW intent and leaves the web view on PAGE.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(PAGE, web.getLastLoadedUrl());

        back(activity);
        assertEquals(HELP, activity.webView.getUrl());
        // The first back goes to HELP in the history; the second, with no history left, finishes
        // the activity.
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lightThemeHasTheTopShadow() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int height = activity.findViewById(R.id.frame).getBackground().getIntrinsicHeight();
        // The frame background's intrinsic height is 2 dp rounded to pixels, e.g. 2 px at density
        // 1.
        assertEquals(Math.round(2 * activity.getResources().getDisplayMetrics().density), height);
    }
}
