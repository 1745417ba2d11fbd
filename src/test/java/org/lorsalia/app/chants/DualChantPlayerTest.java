/*
 * Drives DualChantPlayer directly, with Robolectric's ShadowMediaPlayer supplying one short media
 * length. Every MediaPlayer created is collected in order, so a test can reach a follow-up player
 * and start it the way a device would. The completion listener counts finished runs in a
 * one-element array, which a lambda can change where a local int could not.
 */
package org.lorsalia.app.chants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** DualChantPlayer, which PlayerService takes from API 16 on, through its own constructor. */
@RunWith(RobolectricTestRunner.class)
public class DualChantPlayerTest {
    /**
     * Used both as the registered media length and as the loop length given to the player, so one
     * idle of LOOP_MS covers exactly one loop.
     */
    private static final int LOOP_MS = 600;

    private final List<MediaPlayer> players = new ArrayList<>();
    private final int[] finished = {0};

    @Before
    public void addChant() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("chant.mp3"),
                new ShadowMediaPlayer.MediaInfo(LOOP_MS, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    /** A player whose follow-up players from the given one on fail to prepare. */
    private DualChantPlayer player(final int firstFailing) {
        DualChantPlayer player = new DualChantPlayer(mp -> mp.setDataSource("chant.mp3"), LOOP_MS,
                RuntimeEnvironment.getApplication()) {
            @Override
            protected MediaPlayer createPlayer() {
                // players holds every player created so far, so the next one is number size + 1.
                // With firstFailing 3, numbers 1 and 2 come from the real createPlayer, and number
                // 3 and every later one throw on prepare.
                if (players.size() + 1 < firstFailing) {
                    return super.createPlayer();
                }
                return new MediaPlayer() {
                    @Override
                    public void prepare() throws IOException {
                        throw new IOException("unreadable");
                    }
                };
            }
        };
        player.setCompletionListener(() -> finished[0]++);
        return player;
    }

    @Test
    public void aSingleLoopPlaysOnceAndIsIgnoredWhilePlaying() throws Exception {
        // Integer.MAX_VALUE means no player ever fails.
        DualChantPlayer player = player(Integer.MAX_VALUE);
        player.start(1);
        PlaybackTest.idle(LOOP_MS);
        assertEquals(1, finished[0]);
        assertFalse(player.isPlaying());

        // A three-loop run is started, then a one-loop start is made while it plays. After one
        // loop the player is still playing and the count of finished runs has not moved, so the
        // second start had no effect.
        player.start(3);
        player.start(1);
        PlaybackTest.idle(LOOP_MS);
        assertTrue(player.isPlaying());
        assertEquals(1, finished[0]);
        player.release();
    }

    @Test
    public void aFollowUpPlayerThatFailsToPrepareEndsTheRunAfterTheCurrentLoop() throws Exception {
        DualChantPlayer player = player(3);
        player.start(3);
        PlaybackTest.idle(LOOP_MS);
        // What a device does when a player completes: starts the one handed to setNextMediaPlayer
        players.get(1).start();
        PlaybackTest.idle(LOOP_MS);
        // The run ends when the second player's loop does: one completion, and nothing plays.
        assertEquals(1, finished[0]);
        assertFalse(player.isPlaying());
    }
}
