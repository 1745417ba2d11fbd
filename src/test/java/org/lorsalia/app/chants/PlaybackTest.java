/*
 * Drives playback end to end through MainActivity and the bound PlayerService. It covers the
 * play/stop button, choosing chants in the drawer, the timer dialog and its progress bar, audio
 * focus, volume warnings and what is saved in preferences. Every MediaPlayer created is collected,
 * so a test can see whether any is started and can start the prepared follow-up player, which is
 * how a loop moves on from one player to the next. Time only moves when a test idles the main
 * looper.
 */
package org.lorsalia.app.chants;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length of Chant One's audio, 2.5 minutes; the timer tests count their loops in it.
     */
    static final int CHANT_ONE_MS = 150000;

    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<PlayerService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The listener is set before the service exists so that no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Launch.bindPlayerService();
        controller = Launch.launch();
        activity = controller.get();
    }

    static void idle(long ms) {
        // Moves the main looper's clock on by ms and runs every task due by then, such as
        // completions and progress ticks.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    static boolean showsStop(ImageView button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_stop_white_48dp;
    }

    private boolean showsStop() {
        return showsStop((ImageView) activity.findViewById(R.id.playStopButton));
    }

    private void pressPlayStop() {
        activity.findViewById(R.id.playStopButton).performClick();
        // Runs what the click posted, so the button and the players reflect the press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean audioIsPlaying() {
        // True if any collected player is started, whichever one the loop is on.
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** What a device does when a player completes: starts the one handed to setNextMediaPlayer. */
    private void startChainedPlayer() {
        // The first player found in the prepared state is taken as the follow-up and started.
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED) {
                player.start();
                return;
            }
        }
    }

    /** Runs the drawer's slide, which Android moves on at each frame that it draws. */
    private static void settleDrawer(MainActivity activity) {
        View drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Sixty frames of 16 ms, about one second, each moving the drawer's scroll on and running
        // tasks due by then.
        for (int frame = 0; frame < 60; frame++) {
            drawerLayout.computeScroll();
            idle(16);
        }
    }

    /** Taps the drawer entry with the title, a chant of an album or one of the other entries. */
    static void chooseInDrawer(MainActivity activity, String title) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            Menu album = entry.hasSubMenu() ? entry.getSubMenu() : null;
            // A top-level entry without a submenu is checked as a single item, while an album is
            // searched through its chants.
            for (int j = 0; j < (album == null ? 1 : album.size()); j++) {
                MenuItem item = album == null ? entry : album.getItem(j);
                // Titles are compared after trimming.
                if (item.getTitle().toString().trim().equals(title)) {
                    // performIdentifierAction runs the same handling as tapping the item.
                    menu.performIdentifierAction(item.getItemId(), 0);
                    settleDrawer(activity);
                    return;
                }
            }
        }
        throw new AssertionError("No drawer entry " + title);
    }

    private void chooseInDrawer(String title) {
        chooseInDrawer(activity, title);
    }

    @Test
    public void playLoopsTheChantUntilPressedAgain() {
        pressPlayStop();
        assertTrue(showsStop());
        // Three loops: each idles one chant length and then starts the follow-up, as a device
        // would on completion.
        for (int loop = 0; loop < 3; loop++) {
            idle(CHANT_ONE_MS);
            startChainedPlayer();
        }
        assertTrue(showsStop());
        assertTrue(audioIsPlaying());

        pressPlayStop();
        assertFalse(showsStop());
        assertFalse(audioIsPlaying());
    }

    @Test
    public void choosingAChantLoadsItAndKeepsItsPlayingState() {
        pressPlayStop();
        // Choosing a chant while playing loads it and keeps playing; choosing one after stopping
        // leaves it stopped.
        chooseInDrawer("Song One");

        assertEquals("Song One", activity.getSupportActionBar().getTitle().toString());
        ImageView image = (ImageView) activity.findViewById(R.id.chantImageView);
        assertEquals(R.drawable.songs, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        assertTrue(showsStop());
        assertTrue(audioIsPlaying());
        assertEquals("Song One", service.get().getPlaybackState().chant.title.toString());

        pressPlayStop();
        chooseInDrawer("Chant Two");
        assertEquals("Chant Two", activity.getSupportActionBar().getTitle().toString());
        assertFalse(showsStop());
        assertFalse(audioIsPlaying());
    }

    private AlertDialog openTimer() {
        shadowOf(activity).clickMenuItem(R.id.timer);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // The dialog title lives in appcompat's alert title view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void theTimerPlaysTheChantForTheChosenMinutesWithProgress() {
        AlertDialog dialog = openTimer();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.timerSeekBar);
        // The dialog opens at 30 minutes; progress 0 is 5 minutes.
        assertEquals("30 minutes", title(dialog));
        seekBar.setProgress(0);
        assertEquals("5 minutes", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 5 minutes of a 2.5-minute chant: two loops
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        assertTrue(showsStop());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // One loop plus one second is 151 of the run's 300 seconds.
        idle(CHANT_ONE_MS);
        startChainedPlayer();
        idle(1000);
        assertEquals(160, progressBar.getProgress(), 3);
        assertTrue(showsStop());

        // The second loop ends the run with no follow-up started, since two loops of 2.5 minutes
        // fill the 5 minutes.
        idle(CHANT_ONE_MS);
        assertFalse(showsStop());
        assertFalse(audioIsPlaying());
        assertEquals(View.GONE, progressBar.getVisibility());
        // The ended run gives up audio focus, and its progress ticks stop
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        // No task is left on the main looper, so the progress ticks have stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Stopping the activity saves the chosen duration: 5 × 60 × 1000 = 300000 ms.
        controller.pause().stop();
        assertEquals(5 * 60 * 1000, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("timerDurationMillis", 0));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void halfOfA90MinuteTimerFillsHalfTheBarOnAWideScreen() {
        // Progress 29 is the top step, 90 minutes.
        AlertDialog dialog = openTimer();
        ((SeekBar) dialog.findViewById(R.id.timerSeekBar)).setProgress(29);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 45 minutes are 18 loops of the 2.5-minute chant
        for (int loop = 0; loop < 18; loop++) {
            idle(CHANT_ONE_MS);
            startChainedPlayer();
        }
        // Ten more seconds put the run just past 2700 of its 5400 seconds; the tolerance of a
        // fiftieth of the bar covers that.
        idle(10000);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        assertEquals(progressBar.getMax() / 2, progressBar.getProgress(), progressBar.getMax() / 50);
    }

    @Test
    public void theTimerStepsByOneMinuteTo20ThenByFiveTo90() {
        SeekBar seekBar = (SeekBar) openTimer().findViewById(R.id.timerSeekBar);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Progress p gives 5 + p minutes up to p = 15 (20 minutes), then 20 + 5 × (p − 15)
        // minutes, so the maximum 29 is 90 and the default 17 is 30.
        assertEquals(29, seekBar.getMax());
        assertEquals(17, seekBar.getProgress());
        int[] progress = {1, 15, 16, 17, 29};
        String[] minutes = {"6", "20", "25", "30", "90"};
        for (int i = 0; i < progress.length; i++) {
            seekBar.setProgress(progress[i]);
            assertEquals(minutes[i] + " minutes", title(dialog));
        }
    }

    @Test
    public void theSavedTimerIsOfferedOnTheNextStart() throws Exception {
        // The activity is destroyed first, so the relaunch reads the changed preference when it
        // starts.
        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("timerDurationMillis", 47 * 60 * 1000).commit();
        activity = Launch.launch().get();
        // 47 minutes is between steps, and rounds down to 45
        AlertDialog dialog = openTimer();
        // Progress 20 is 20 + 5 × 5 = 45 minutes, yet the title shows the stored 47.
        assertEquals(20, ((SeekBar) dialog.findViewById(R.id.timerSeekBar)).getProgress());
        assertEquals("47 minutes", title(dialog));
    }

    @Test
    public void audioFocusLossStopsAndATransientLossMutes() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        pressPlayStop();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss mutes the music stream and keeps the player running; regaining focus
        // unmutes it, and a full loss stops playback and resets the button.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(audioIsPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(audioIsPlaying());
        assertFalse(showsStop());
    }

    @Test
    public void startingMutedOrAtLowVolumeWarns() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadowAudio = shadowOf(audio);
        // Starting while muted shows a warning and unmutes the stream; the next press stops
        // playback again.
        shadowAudio.setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        pressPlayStop();
        assertEquals(activity.getString(R.string.volume_is_muted), ShadowToast.getTextOfLatestToast());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        pressPlayStop();

        // At volume 1 the low-volume warning shows; after a stop, a second start at the same
        // volume shows no new toast.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        pressPlayStop();
        assertEquals(activity.getString(R.string.volume_is_low), ShadowToast.getTextOfLatestToast());
        pressPlayStop();
        int toasts = ShadowToast.shownToastCount();
        pressPlayStop();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void theLoadedChantAndThePlayTimeAreRemembered() {
        // The run is 10 s of play, a stop, then 5 s more, so the stored total of 15000 ms within
        // 100 leaves out the stopped time.
        chooseInDrawer("Song Two");
        pressPlayStop();
        idle(10000);
        pressPlayStop();
        pressPlayStop();
        idle(5000);
        controller.pause().stop();
        // The saved values are read only after the activity has stopped and the service is
        // destroyed.
        service.destroy();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(15000, prefs.getLong("totalPlayDurationMillis", 0), 100);
        assertEquals("isha:chant/songs/song_two", prefs.getString("chantUri", null));
    }
}
