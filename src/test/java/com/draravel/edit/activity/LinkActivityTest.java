/*
 * Checks that LinkActivity's list switches a component alias off and on through the package
 * manager. Clicking the row disables the alias, so a plain-text content view intent no longer
 * resolves to any activity. A freshly built LinkActivity then shows the row unchecked, and a
 * second click brings the alias back.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

    /**
     * The list is taken as the first child of the settings frame, so the test depends on that
     * layout.
     */
    private static ListView list(LinkActivity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.settings_frame)).getChildAt(0);
    }

    @Test
    public void switchDisablesAndEnablesAnAssociation() {
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://docs/notes.txt"), "text/plain");
        ListView list = list(activity);
        assertEquals(4, list.getCount());
        // The row index comes from activity.aliases, so the test doesn't depend on where the
        // LinkText alias sits among the four rows.
        int text = activity.aliases.indexOf(new ComponentName(activity, "com.draravel.edit.activity.LinkText"));
        assertTrue(list.isItemChecked(text));
        // Before any click, exactly one activity answers a text/plain view of a content URI.
        assertEquals(1, pm.queryIntentActivities(view, 0).size());

        list.performItemClick(null, text, text);
        assertEquals(0, pm.queryIntentActivities(view, 0).size());
        // A second activity reads the state again, which checks that the disabled alias persists
        // beyond the first list.
        LinkActivity again = Robolectric.buildActivity(LinkActivity.class).setup().get();
        assertFalse(list(again).isItemChecked(text));

        list.performItemClick(null, text, text);
        assertEquals(1, pm.queryIntentActivities(view, 0).size());
    }
}
