/*
 * Runs SingleChantPlayer against Robolectric's shadow media player, where chant.mp3 lasts exactly
 * one LOOP_MS loop. Each test builds a fresh player in prepare and counts completions through its
 * listener. It also checks the MediaPlayer instances the player creates, in creation order, so a
 * restarted player can be checked apart from the one before it.
 */
package org.lorsalia.app.chants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SingleChantPlayer, which PlayerService takes below API 16, through its own constructor. */
@RunWith(RobolectricTestRunner.class)
public class SingleChantPlayerTest {
    private static final int LOOP_MS = 600;

    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * A one-element array lets the completion lambda raise a count that the test reads afterwards.
     */
    private final int[] finished = {0};
    private SingleChantPlayer player;

    @Before
    public void prepare() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("chant.mp3"),
                new ShadowMediaPlayer.MediaInfo(LOOP_MS, 0));
        // Records every MediaPlayer the shadow creates, so the test finds the one used by each run
        // through players.get(run - 1).
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        player = new SingleChantPlayer(mp -> mp.setDataSource("chant.mp3"), LOOP_MS,
                RuntimeEnvironment.getApplication());
        player.setCompletionListener(() -> finished[0]++);
        player.prepare();
    }

    private static Set<Thread> timerThreadsSince(Set<Thread> before) {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads named timerThread that were missing from the earlier snapshot count,
            // which ignores threads left over from elsewhere.
            if (thread.getName().equals("timerThread") && !before.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void everyStartOfTwoLoopsEndsAfterTwoLoopsTimedByOneThread() throws Exception {
        Set<Thread> before = timerThreadsSince(new HashSet<>());
        for (int run = 1; run <= 2; run++) {
            player.start(2);
            // Exactly one new timer thread shows up, even on the second run, so the first run's
            // thread has already ended.
            assertEquals(1, timerThreadsSince(before).size());
            assertEquals(2 * LOOP_MS, player.getDuration());
            // 900 ms falls halfway through the second of two 600 ms loops, so playback goes on and
            // no new completion is counted.
            PlaybackTest.idle(LOOP_MS + LOOP_MS / 2);
            assertTrue(player.isPlaying());
            assertEquals(run - 1, finished[0]);

            // The timer thread turns looping off during the final loop, in real time
            MediaPlayer mp = players.get(run - 1);
            // Polls every 20 ms for up to ten seconds of wall-clock time, because the timer thread
            // runs on its own and not on the idled looper.
            for (long end = System.currentTimeMillis() + 10000; mp.isLooping() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertFalse(mp.isLooping());
            PlaybackTest.idle(LOOP_MS);

            assertEquals(run, finished[0]);
            assertFalse(player.isPlaying());
        }
        player.release();
    }

    @Test
    public void stopAndReleaseEndPlaybackEarly() throws Exception {
        player.start(3);
        PlaybackTest.idle(LOOP_MS / 2);
        assertEquals(LOOP_MS / 2, player.getPosition());

        player.stop();
        assertFalse(player.isPlaying());
        // A stopped player reports position -1, and its MediaPlayer has been released into the END
        // state.
        assertEquals(-1, player.getPosition());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        player.start(3);
        assertTrue(player.isPlaying());
        player.release();
        assertFalse(player.isPlaying());
        // Idling past all three loops shows that release left no completion to fire.
        PlaybackTest.idle(3 * LOOP_MS);
        assertEquals(0, finished[0]);
    }
}
