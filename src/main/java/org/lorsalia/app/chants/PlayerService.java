/*
 * Runs chant playback in the background. onCreate loads every album from resources, restores the
 * last chant from preferences and prepares a ChantPlayer for it, then listens for in-process play,
 * stop and notification-deleted broadcasts. Bound clients call loadChant, play and stop; the
 * shared ChantStateHolder records the loaded chant and whether it is playing. updateNotification
 * reports each change to the attached PlayerListener or, with none attached, as a notification
 * that is foreground while playing. Elapsed play time is added to a preference on every pause, and
 * stopIfIdle stops the service once no client is bound, no notification is shown and no purchase
 * is pending.
 */
package org.lorsalia.app.chants;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.lorsalia.app.chants.util.DiagnosticLog;

public class PlayerService extends Service {
    private static final String logTag = "PlayerService";
    /**
     * Static, so the low-volume toast appears at most once per process, even across service
     * instances.
     */
    private static boolean lowVolumeWarned;

    public interface PlayerListener {
        void onStateChanged(ChantStateHolder state);
        void onProgress(int curPositionMs, int totalDurationMs);
    }

    /**
     * Only PLAY and STOP are used as notification buttons; NOTIFICATION_DELETED serves the delete
     * intent, so its icon resources are 0.
     */
    public enum PlayerAction {
        PLAY("com.lorsalia.app.chants.intent.ACTION_PLAY", R.drawable.ic_play_arrow_white_48dp, R.drawable.ic_play_arrow_grey600_48dp),
        STOP("com.lorsalia.app.chants.intent.ACTION_STOP", R.drawable.ic_stop_white_48dp, R.drawable.ic_stop_grey600_48dp),
        NOTIFICATION_DELETED("com.lorsalia.app.chants.intent.ACTION_NOTIFICATION_DELETED", 0, 0);

        public final String actionName;
        public final int notificationIconRes;
        public final int buttonIconRes;

        PlayerAction(String actionName, int notificationIconRes, int buttonIconRes) {
            this.actionName = actionName;
            this.notificationIconRes = notificationIconRes;
            this.buttonIconRes = buttonIconRes;
        }

        /**
         * Example: PLAY yields its action name with "_EXTERNAL" appended; this is the name put in
         * the notification's PendingIntents.
         */
        public String getExternalAction() {
            return actionName + "_EXTERNAL";
        }
    }

    /**
     * Set when a notification is posted and cleared when it is hidden or the user deletes it;
     * stopIfIdle reads it.
     */
    private boolean notificationVisible = false;
    private NotificationManager notificationManager;
    private PlayerListener listener;
    protected final LocalBinder binder = new LocalBinder();
    private ChantPlayer player;
    private final LinkedHashSet<Album> albums = new LinkedHashSet<>();
    private boolean hasClients = false;
    private boolean destroyed = false;
    private AudioManager audioManager;
    /**
     * Uptime in ms when playback last started, or -1 while not timing; pausePlayback turns it into
     * elapsed play time.
     */
    private long playStartMillis = -1;
    /**
     * One instance for the service's lifetime; the listener receives this same object on every
     * state change.
     */
    private final ChantStateHolder playbackState = new ChantStateHolder();
    /**
     * Editor kept from onCreate so addPlayDuration can write without fetching preferences again.
     */
    private SharedPreferences.Editor prefsEditor;
    private long totalPlayDuration;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        destroyed = false;
        Log.i(logTag, "onCreate(): " + this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        totalPlayDuration = prefs.getLong("totalPlayDurationMillis", 0);

        // Load the info for all the available Chants
        Resources res = getResources();
        // R.array.albums lists album resource ids, each of which is itself a typed array of chant
        // ids read by Album.fromResources.
        TypedArray albumIds = res.obtainTypedArray(R.array.albums);
        if (albumIds == null) {
            throw new IllegalStateException("ta null");
        }
        for (int i = 0; i < albumIds.length(); i++) {
            int albumId = albumIds.getResourceId(i, 0);
            Album album = Album.fromResources(albumId, res);
            albums.add(album);
        }
        albumIds.recycle();

        // See if there's a Chant that was previously loaded
        Uri chantUri = null;
        String lastChantFileString = prefs.getString("chantUri", null);
        if (lastChantFileString != null) {
            chantUri = Uri.parse(lastChantFileString);
        }
        // With no saved URI, or one that no longer matches a chant, the first chant of the first
        // album is used.
        Chant chant = findChantByUri(chantUri);
        if (chant == null) {
            chant = albums.iterator().next().chants.iterator().next();
        }

        if (chant == null) {
            throw new IllegalStateException("Could not find any chants");
        }

        try {
            // initialLoad true skips the notification and progress callbacks, since no listener is
            // attached during onCreate.
            prepareChant(chant, true);
        } catch (IOException e) {
            // If the asset cannot be opened the service stops itself and returns before
            // registering the broadcast receiver.
            DiagnosticLog.logError("loadChantError", e, this);
            stopSelf();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorsalia.app.chants.intent.ACTION_PLAY");
        filter.addAction("com.lorsalia.app.chants.intent.ACTION_STOP");
        filter.addAction("com.lorsalia.app.chants.intent.ACTION_NOTIFICATION_DELETED");
        // LocalBroadcastManager only delivers broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand: " + intent);
        // Not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "onBind(): " + intent);
        hasClients = true;
        Context appContext = getApplicationContext();
        if (appContext == null) {
            return null;
        }
        // Starting the service from the bind path keeps it running after the last client unbinds,
        // until stopIfIdle calls stopSelf.
        appContext.startService(intent);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(logTag, "onRebind(): " + intent);
        hasClients = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        hasClients = false;
        stopIfIdle();
        // Returning true makes the system call onRebind, not onBind, when a client binds again, so
        // hasClients is set there.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy(): ");
        super.onDestroy();
        // Set before anything else so the completion listener, broadcast receiver and
        // updateNotification bail out from here on.
        destroyed = true;

        // Pausing first records the play time and abandons audio focus before the player is
        // released.
        pausePlayback();
        if (player != null) {
            player.release();
            player = null;
        }

        Chant chantToSave = playbackState.chant;
        if (chantToSave != null) {
            // save current chant
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Uri uri = chantToSave.getUri();
            String prevUriString = prefs.getString("chantUri", null);
            Uri prevUri = prevUriString == null ? null : Uri.parse(prevUriString);
            // Writes only when the chant changed; a missing previous value parses to null and
            // never equals, so the first save always happens.
            if (!uri.equals(prevUri)) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("chantUri", uri.toString());
                prefsEditor.commit();
            }
        }

        hideNotification();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        actionReceiver = null;
    }

    private void hideNotification() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        stopForeground(true);
        notificationVisible = false;
    }

    /**
     * commit writes synchronously, so the total is stored on every pause rather than later.
     */
    private void addPlayDuration(long millis) {
        totalPlayDuration += millis;
        prefsEditor.putLong("totalPlayDurationMillis", totalPlayDuration);
        prefsEditor.commit();
    }

    /**
     * A bound UI replaces the notification. On detach, passing !playing means a notification is
     * built only while playing, so a stopped chant leaves none.
     */
    public void setListener(PlayerListener listener) {
        // purchasePending keeps stopIfIdle from stopping the service; a listener attaching is
        // taken as the user returning, so the flag is cleared.
        if (listener != null && purchasePending) {
            Log.d(logTag, "looks like we just got back from Google Play purchase");
            purchasePending = false;
        }
        this.listener = listener;
        if (listener == null) {
            updateNotification(!playbackState.playing);
        } else {
            updateNotification(false);
        }
    }

    /**
     * Checks run in order: a destroyed service only hides; an attached listener gets the state and
     * no notification is shown; no loaded chant hides; and with onlyUpdateIfPlaying set nothing
     * more is done. Example: a listener detaches while stopped, so setListener passes true and the
     * method returns before building anything.
     */
    private void updateNotification(boolean onlyUpdateIfPlaying) {
        if (destroyed) {
            hideNotification();
            return;
        }

        if (listener != null) {
            Log.d(logTag, "Informing uiListener of state change");
            hideNotification();
            listener.onStateChanged(playbackState);
            return;
        }

        Chant loadedChant = playbackState.chant;
        if (loadedChant == null) {
            hideNotification();
            return;
        }

        if (onlyUpdateIfPlaying) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_stat_isha)
                .setContentTitle(loadedChant.title);
        Intent openAppIntent = new Intent(this, MainActivity.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, 0);
        builder.setContentIntent(openAppPendingIntent);

        // This later call decides the ongoing flag, so the notification can be swiped away once
        // playback stops, which fires the delete intent.
        builder.setOngoing(playbackState.playing);
        builder.setDeleteIntent(actionIntent(PlayerAction.NOTIFICATION_DELETED));
        if (!playbackState.playing) {
            builder.setAutoCancel(true);
        }

        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification);
        notificationLayout.setImageViewResource(R.id.chantImageView, loadedChant.getImageRes());
        notificationLayout.setTextViewText(R.id.chantTitle, loadedChant.title);
        notificationLayout.setTextViewText(R.id.albumTitle, loadedChant.album.title);
        // set the play or stop button, based on the current state
        PlayerAction buttonAction = playbackState.playing ? PlayerAction.STOP : PlayerAction.PLAY;
        notificationLayout.setImageViewResource(R.id.playStopButton, buttonAction.buttonIconRes);
        notificationLayout.setOnClickPendingIntent(R.id.playStopButton, actionIntent(buttonAction));
        builder.setContent(notificationLayout);

        if (playbackState.playing) {
            // we are playing; run the Service in the foreground
            startForeground(121, builder.build());
        } else {
            // only show a notification; don't consider the Service to be foreground
            stopForeground(false);
            // Same id as the foreground branch, and stopForeground(false) above keeps the
            // notification, so the stopped state replaces it in place.
            notificationManager.notify(121, builder.build());
        }
        notificationVisible = true;
    }

    public ChantStateHolder getPlaybackState() {
        return playbackState;
    }

    public void loadChant(Chant chant) throws IOException {
        prepareChant(chant, false);
    }

    /**
     * Does nothing when the same chant already has a player. Otherwise it pauses and releases the
     * old player, records the new chant, and builds a player whose configurer opens the chant's
     * full, non-preview MP3 asset each time it is called. Releasing before building means at most
     * one player exists at a time.
     */
    private void prepareChant(final Chant chant, boolean initialLoad) throws IOException {
        if (player != null && chant.equals(playbackState.chant)) {
            Log.d(logTag, "Chant already loaded: " + chant);
            return;
        }

        if (playbackState.playing) {
            pausePlayback();
        }
        if (player != null) {
            player.release();
            player = null;
        }

        playbackState.setChant(chant);

        ChantPlayer.PlayerConfigurer initializer = new ChantPlayer.PlayerConfigurer() {
            @Override
            public void configure(MediaPlayer mp) throws IOException {
                String assetPath = chant.getAudioPath(false);
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }
        };

        // Below Jelly Bean (API 16) SingleChantPlayer is used, otherwise DualChantPlayer; both
        // take the chant's duration from its resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            player = new SingleChantPlayer(initializer, chant.duration, this);
        } else {
            player = new DualChantPlayer(initializer, chant.duration, this);
        }
        player.setCompletionListener(new ChantPlayer.CompletionListener() {
            @Override
            public void onFinished() {
                if (destroyed) {
                    Log.d(logTag, "onCompletion()...but already destroyed");
                    hideNotification();
                    return;
                }

                Log.d(logTag, "onCompletion");

                // A chant that ends on its own goes through pausePlayback too, which records its
                // play time, cancels the progress ticks and gives up audio focus.
                pausePlayback();

                updateNotification(false);
            }
        });

        player.prepare();
        // A fresh player starts stopped, even if the previous chant was playing.
        playbackState.playing = false;

        if (!initialLoad) {
            updateNotification(false);
            notifyProgress();
        }
    }

    /**
     * A released player is rebuilt from the loaded chant first. numLoops is handed to the player's
     * start; the broadcast path passes -1. If startPlayback fails, pausePlayback undoes any
     * partial state such as held audio focus.
     */
    public void play(int numLoops) throws IOException {
        if (player == null) {
            Chant chant = playbackState.chant;
            if (chant == null) {
                Log.i(logTag, "Cannot play chant because no chant has been loaded");
                return;
            }
            loadChant(chant);
        }

        if (playbackState.playing) {
            Log.i(logTag, "Already playing");
            return;
        }

        if (!startPlayback(numLoops)) {
            pausePlayback();
        } else {
            updateNotification(false);
        }
    }

    /**
     * Returns false without starting when there is no player, focus is refused, or any error
     * occurs while requesting focus or adjusting volume. On success it marks the state playing and
     * starts both the progress ticks and the play-time clock.
     */
    private boolean startPlayback(int numLoops) throws IOException {
        if (player == null) {
            return false;
        }

        if (audioManager != null) {
            try {
                int result = audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.w(logTag, "Unable to gain audio focus!");
                    Toast.makeText(this, "Unable to gain audio focus :(", Toast.LENGTH_LONG).show();
                    return false;
                }
                Log.d(logTag, "Gained audio focus");

                if (isMuted()) {
                    Toast.makeText(this, R.string.volume_is_muted, Toast.LENGTH_SHORT).show();
                } else if (!lowVolumeWarned && isVolumeLow()) {
                    Toast.makeText(this, R.string.volume_is_low, Toast.LENGTH_SHORT).show();
                    lowVolumeWarned = true;
                }

                // Clears any mute left by a transient focus loss before playback starts.
                unmuteStream();
            } catch (Throwable e) {
                Log.e(logTag, "Error attempting to gain audio focus", e);
                return false;
            }
        }

        player.prepare();
        player.start(numLoops);
        playbackState.playing = true;

        startProgressUpdates();
        playStartMillis = SystemClock.uptimeMillis();

        return true;
    }

    /**
     * True when the volume is at most a third of the maximum. Example: maximum 15, volume 5 gives
     * 15 <= 15, low; volume 6 gives 18 > 15, not low.
     */
    private boolean isVolumeLow() {
        if (audioManager == null) {
            return false;
        }
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return streamVolume * 3 <= maxStreamVolume;
    }

    private boolean isMuted() {
        if (audioManager == null) {
            return false;
        }

        // isStreamMute exists only from Android M, so older versions treat volume 0 as muted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        } else {
            return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        }
    }

    private void unmuteStream() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE,
                    0);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Permanent loss stops playback; a transient loss mutes the stream instead of
                // pausing, so the player keeps running; regaining focus unmutes. Other changes,
                // such as a duck request, are ignored.
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.d(logTag, "audiofocus listener: loss");
                            stop();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.d(logTag, "audiofocus listener: loss transient");
                            if (audioManager != null) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                } else {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_MUTE, 0);
                                }
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d(logTag, "audiofocus listener: gain");
                            unmuteStream();
                            break;
                    }
                }
            };

    /**
     * Adds elapsed time only if a start was recorded, so repeated calls count it once. Cancels
     * progress ticks, stops the player without releasing it and abandons audio focus; a failed
     * abandon is only logged.
     */
    private void pausePlayback() {
        if (playStartMillis > 0) {
            long duration = SystemClock.uptimeMillis() - playStartMillis;
            addPlayDuration(duration);
            playStartMillis = -1;
        }

        cancelProgressUpdates();

        playbackState.playing = false;
        if (player != null) {
            player.stop();
        }

        if (audioManager != null) {
            try {
                int result = audioManager.abandonAudioFocus(audioFocusListener);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(logTag, "Failed to abandon audio focus: " + result);
                    return;
                }
                Log.d(logTag, "Successfully abandoned audio focus");
            } catch (Throwable t) {
                Log.e(logTag, "Error attempting to abandon audio focus", t);
            }
        }

    }

    /**
     * No-op unless playing. After pausing, the player is prepared again so a later play can start
     * from it; an IOException there becomes an IllegalStateException. The notification is then
     * refreshed and the service may stop itself.
     */
    public void stop() {
        if (!playbackState.playing) {
            Log.d(logTag, "Cannot stop because not playing anyway");
            return;
        }

        pausePlayback();
        if (player != null) {
            try {
                player.prepare();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        updateNotification(false);
        notifyProgress();
        stopIfIdle();
    }

    /**
     * Stops only when all three holds are gone: no bound client, no visible notification and no
     * pending purchase.
     */
    private void stopIfIdle() {
        if (!hasClients && !notificationVisible && !purchasePending) {
            Log.i(logTag, "stopSelf()");
            stopSelf();
        } else {
            Log.d(logTag, "not stopping self because atLeastOneClient: " + hasClients +
                    ", notificationVisible: " + notificationVisible);
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "Received action: " + action);
            // A broadcast arriving after onDestroy unregisters this receiver itself.
            if (destroyed) {
                Log.d(logTag, "...but already destroyed");
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                return;
            }
            try {
                switch (action) {
                    case "com.lorsalia.app.chants.intent.ACTION_PLAY":
                        // Play requested by broadcast passes -1, to loop until stopped.
                        play(-1);
                        break;
                    case "com.lorsalia.app.chants.intent.ACTION_STOP":
                        stop();
                        break;
                    case "com.lorsalia.app.chants.intent.ACTION_NOTIFICATION_DELETED":
                        // Deleting the notification removes one of the holds that keep the service
                        // alive.
                        notificationVisible = false;
                        stopIfIdle();
                        break;
                    // Unknown actions throw; only IOException is caught below, so this propagates.
                    default:
                        throw new IllegalStateException("Unknown intentAction: " + action);
                }
            } catch (IOException e) {
                Log.e(logTag, "", e);
            }
        }
    };

    /**
     * Broadcast PendingIntent carrying the action's external name; FLAG_UPDATE_CURRENT reuses any
     * matching PendingIntent.
     */
    private PendingIntent actionIntent(PlayerAction action) {
        Intent newIntent = new Intent(action.getExternalAction());
        return PendingIntent.getBroadcast(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Message 1 posts itself again every progressIntervalMs while a player exists,
            // reporting progress only when a listener is attached; cancelProgressUpdates breaks
            // the chain by removing the pending message.
            switch (message.what) {
                case 1:
                    if (listener != null) {
                        notifyProgress();
                    }
                    if (player == null) {
                        // updates are done
                        return;
                    }
                    Message msg = obtainMessage(message.what);
                    progressHandler.sendMessageDelayed(msg, progressIntervalMs);
            }
        }
    };
    /**
     * A new interval applies from the next tick scheduled after the change.
     */
    private long progressIntervalMs = 1000;

    private void startProgressUpdates() {
        Message msg = progressHandler.obtainMessage(1);
        // The first tick is sent at once rather than after a delay.
        progressHandler.sendMessage(msg);
        notifyProgress();
    }

    private void cancelProgressUpdates() {
        progressHandler.removeMessages(1);
        notifyProgress();
    }

    /**
     * Reports -1, -1 when there is no player, the player reports no loops, or it is not playing;
     * otherwise the current position and duration from the player.
     */
    private void notifyProgress() {
        if (listener == null) {
            return;
        }
        // Will be -1 at start of song
        if (player == null ||
                player.getNumLoops() <= 0 || !player.isPlaying()) {
            listener.onProgress(-1, -1);
        } else {
            listener.onProgress(player.getPosition(), player.getDuration());
        }
    }

    /**
     * -1 when no player exists, as after onDestroy released it.
     */
    public int getDurationMillis() {
        if (player == null) {
            return -1;
        }
        return player.getDuration();
    }

    /**
     * Hands in-process clients the service itself.
     */
    protected class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    public void setProgressInterval(int progressIntervalMs) {
        this.progressIntervalMs = progressIntervalMs;
    }

    /**
     * Returns the live set, in resource order; callers see the service's own collection.
     */
    public LinkedHashSet<Album> getAlbums() {
        return albums;
    }

    /**
     * Since albums are unique by folder name, at most one album matches; a null dir or no matching
     * chant gives null.
     */
    public Chant findChant(String chantFilename, String chantDir) {
        if (chantDir == null) {
            return null;
        }
        for (Album album : albums) {
            if (album.folderName.equals(chantDir)) {
                return album.findChant(chantFilename);
            }
        }

        return null;
    }

    /**
     * Takes the last two slash-separated segments as folder and entry name. Example: a string
     * ending in "/calm/dawn" gives folder "calm" and entry "dawn"; with fewer than two slashes the
     * second index is -1 and null is returned.
     */
    private Chant findChantByUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String uriString = uri.toString();
        int lastSlash = uriString.lastIndexOf('/');
        int secondToLastSlash = uriString.lastIndexOf('/', lastSlash - 1);
        if (secondToLastSlash < 0) {
            return null;
        }
        String chantDir = uriString.substring(secondToLastSlash + 1, lastSlash);
        String chantFilename = uriString.substring(lastSlash + 1);
        return findChant(chantFilename, chantDir);
    }

    /**
     * While true, stopIfIdle won't stop the service; setListener clears it when a listener
     * attaches.
     */
    private boolean purchasePending = false;
}
