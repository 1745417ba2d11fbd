/*
 * Checks which chant MainActivity loads at start and whether the drawer opens, by writing the
 * default shared preferences before launch. With nothing stored, the first chant is loaded and the
 * drawer starts open. A stored chant URI that still matches a chant loads that chant and leaves
 * the drawer closed, while an unknown URI falls back to the first chant.
 */
package org.lorsalia.app.chants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static void storeChantUri(String uri) {
        // commit writes at once, so the values are in place when the activity reads them. A
        // nonzero firstRunTimeMillis is stored with the URI so that the launch counts as a later
        // start, not the first.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("chantUri", uri).putLong("firstRunTimeMillis", 1).commit();
    }

    private static MainActivity start() throws Exception {
        Launch.bindPlayerService();
        return Launch.launch().get();
    }

    @Test
    public void firstLaunchShowsTheFirstChantAndOpensTheDrawer() throws Exception {
        MainActivity activity = start();

        assertEquals("Chant One", activity.getSupportActionBar().getTitle().toString());
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void theStoredChantIsLoadedOnTheNextStart() throws Exception {
        storeChantUri("isha:chant/songs/song_two");
        MainActivity activity = start();

        assertEquals("Song Two", activity.getSupportActionBar().getTitle().toString());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void aStoredChantThatIsNoLongerThereFallsBackToTheFirstChant() throws Exception {
        storeChantUri("isha:chant/songs/gone");
        assertEquals("Chant One", start().getSupportActionBar().getTitle().toString());
    }
}
