/*
 * Checks how LinkItem shortens a URL for display: the summary read from the URL resource loses its
 * scheme and any trailing slash.
 */
package org.lorsalia.app.chants.items;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorsalia.app.chants.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkItemTest {

    @Test
    public void theSummaryShowsTheUrlWithoutSchemeOrTrailingSlash() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LinkItem item = new LinkItem(R.string.donate, R.string.isha_donate_url, activity);
        assertEquals("isha.example.org/donate", item.getSummary().toString());

        // Setting summary directly covers two more cases: a scheme with a bare host, and a path
        // with no scheme.
        item.summary = "https://isha.example.org/";
        assertEquals("isha.example.org", item.getSummary().toString());
        item.summary = "isha.example.org/news/";
        assertEquals("isha.example.org/news", item.getSummary().toString());
    }
}
