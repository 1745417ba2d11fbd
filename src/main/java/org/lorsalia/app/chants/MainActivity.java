/*
 * Main screen of a chant player: it binds to PlayerService, fills a navigation drawer with the
 * service's albums and chants, and drives play, stop and a repeat timer through that service.
 * onStart binds, and both onServiceConnected and onResume call initServiceBinding, so the menu,
 * title, image and button are set up only once the activity is visible and the service is known,
 * in whichever order those happen. The service reports back through the PlayerListener callbacks,
 * which move the progress bar and refresh the play/stop icon. The timer length is kept in a field
 * while the app runs and written to default shared preferences in onStop.
 */
package org.lorsalia.app.chants;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import org.lorsalia.app.chants.util.DiagnosticLog;
import org.lorsalia.app.chants.util.IntentUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements PlayerService.PlayerListener {
    private static final String logTag = MainActivity.class.getSimpleName();

    // The title shown in the app bar when the app starts up. If a chant is chosen this is
    // updated to show its title.
    private CharSequence title;

    // The drawer layout with the menu of chants, and more
    private DrawerLayout drawerLayout; // not null

    // The toggle handling main menu button showing/hiding of drawerLayout
    private ActionBarDrawerToggle drawerToggle; // not null

    /**
     * Maps the menu item id of each chant to that chant; rebuilt by populateMenu, where chant ids
     * run from 1 upward.
     */
    private final Map<Integer, Chant> menuChants = new HashMap<>();

    /**
     * Ids of the non-chant drawer items, assigned after the chant ids in populateMenu; -1 until
     * then, and no menu item is ever given -1, so clicks cannot match them early.
     */
    private int donateMenuId = -1;
    private int newsletterMenuId = -1;
    private int vairagyaMenuId = -1;
    private int aboutAppMenuId = -1;
    private int aboutSoundsMenuId = -1;
    private int aboutSadhguruMenuId = -1;

    private NavigationView navigationView;

    /**
     * Configuration for each launch of the app.
     * The timer is remembered across launches.
     */
    private SharedPreferences preferences;
    /**
     * Chosen timer length in milliseconds, 30 minutes by default; the seek bar changes it directly
     * and onStop persists it.
     */
    private int timerDurationMillis;

    // True after onStart() until onStop()
    private boolean serviceBound = false;

    // True after onResume() until onPause().
    private boolean visible;

    private ImageView chantImageView;
    private ImageView playStopButton;
    private ProgressBar progressBar;

    /**
     * Set in onServiceConnected and left in place after unbinding, so a non-null value does not by
     * itself mean the service is still bound.
     */
    private PlayerService playerService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection deprecation
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must be read before bindTimerSeekBar runs, since the dialog starts from this value.
        timerDurationMillis = preferences.getInt("timerDurationMillis", 30*60*1000);

        /* App bar and drawer */
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        configureActionBar(actionBar);
        // Stored so the drawer toggle can put the title back when the drawer closes.
        title = super.getTitle();

        // Set up the drawer.
        drawerLayout = findViewById(R.id.drawer_layout);

        // The drawer toggle
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawerLayout has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                actionBar.setTitle(title);
                MainActivity.this.supportInvalidateOptionsMenu();
            }

            /** Called when a drawerLayout has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = drawerLayout.findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == donateMenuId) {
                    Uri uri = Uri.parse(getString(R.string.isha_donate_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The donate page opens through a chooser rather than directly.
                    IntentUtils.startIntentChooser(intent, null, MainActivity.this);
                } else if (itemId == newsletterMenuId) {
                    openNewsletter();
                } else if (itemId == vairagyaMenuId) {
                    showVairagyaHelp();
                } else if (itemId == aboutSoundsMenuId) {
                    openAboutSoundsOfIsha();
                } else if (itemId == aboutSadhguruMenuId) {
                    openAboutSadhguru();
                } else if (itemId == aboutAppMenuId) {
                    openAboutApp();
                } else {
                    // Anything not matched above is looked up as a chant; an unknown id gives null
                    // and is ignored.
                    Chant chant = menuChants.get(itemId);
                    if (chant != null) {
                        playSelectedChant(chant);
                    }
                }

                drawerLayout.closeDrawers();
                // Returning false leaves no drawer item shown as selected.
                return false;
            }
        });

        // Set the progressBar max to be the screen width, so progress is measured in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        progressBar = findViewById(R.id.progressBar);
        Point size = new Point();
        //noinspection deprecation
        display.getSize(size);
        // The bar's max is the screen width, so progress values are pixels; onProgress relies
        // on this.
        progressBar.setMax(size.x);

        chantImageView = findViewById(R.id.chantImageView);
        playStopButton = findViewById(R.id.playStopButton);

        // Resize image to make space for control buttons
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int diff = metrics.heightPixels - metrics.widthPixels;
        float density = metrics.density;
        // diff/density is the height-minus-width gap in dp; under 200 dp, as on a landscape screen
        // where diff is negative, the image is narrowed so the controls still fit.
        if (diff/density < 200) {
            Log.i(logTag, "Reducing image size to make space for controls");
            ViewGroup.LayoutParams layoutParams = chantImageView.getLayoutParams();
            // Start with the screen height
            int imageWidth = metrics.heightPixels;
            // Reduce to leave room for the controls
            imageWidth -= (int) (100 * density * 2);
            layoutParams.width = imageWidth;
            chantImageView.setLayoutParams(layoutParams);
        }
        Log.i(logTag, "diff: " + diff);
        // The service is not bound yet here, so isPlaying is false and the play icon is shown.
        updatePlayStopButton();
    }

    /**
     * The chant menu needs to be recreated when new playerService is connected because
     * that's where the chants live.
     */
    private void populateMenu() {
        // Called from initServiceBinding; with no service there are no albums to list.
        if (playerService == null || navigationView == null) {
            return;
        }
        //noinspection ConstantConditions
        Menu menu = navigationView.getMenu();
        // Clearing both the menu and the map keeps ids unique when the menu is rebuilt after a
        // reconnect.
        menu.clear();
        menuChants.clear();

        // Chant menu
        int i = 0;
        for (Album album : playerService.getAlbums()) {
            SubMenu subMenu = menu.addSubMenu("  " + album.title);
            for (Chant chant : album.chants) {
                i++;
                // Chants go in group 0 with ids 1..n in album order; e.g. two albums of 3 chants
                // give ids 1..6.
                subMenu.add(0, i, 0, chant.title).setIcon(R.drawable.ic_audiotrack_grey600_24dp);
                menuChants.put(i, chant);
            }
        }

        // Donate etc menu
        donateMenuId = ++i;
        menu.add(1, i, 0, withPadding(R.string.donate));
        newsletterMenuId = ++i;
        menu.add(1, i, 0, withPadding(R.string.newsletter));
        vairagyaMenuId = ++i;
        menu.add(1, i, 0, withPadding(R.string.how_to_make_use_of_vairagya));
        aboutSoundsMenuId = ++i;
        menu.add(1, i, 0, withPadding(R.string.about_sounds_of_isha));
        aboutSadhguruMenuId = ++i;
        menu.add(1, i, 0, withPadding(R.string.about_sadhguru));
        aboutAppMenuId = ++i;
        menu.add(1, i, 0, withPadding(R.string.about_the_app));
    }

    private String withPadding(int stringId) {
        // Two leading spaces, matching the indent of the album submenu titles.
        return "  " + getString(stringId);
    }

    @Override
    public void onStart() {
        super.onStart();
        bindPlayerService();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // If the service connected while the activity was paused, setup happens now.
        initServiceBinding();

        // Handles volume button presses to change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (playerService != null ) {
            // Registers again on every resume because onStop removes the listener.
            playerService.setListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onStop() {
        Log.d(logTag, "onStop()");
        super.onStop();

        // Unbinding here pairs with the bind in onStart.
        unbindPlayerService();

        if (playerService != null) playerService.setListener(null);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String timerKey = "timerDurationMillis";
        String firstRunKey = "firstRunTimeMillis";
        SharedPreferences.Editor editor = null;
        // Only writes the timer when it differs from what is stored, with the same 30 minute
        // default as onCreate.
        if (preferences.getInt(timerKey, 30 * 60 * 1000) != timerDurationMillis) {
            editor = preferences.edit();
            editor.putInt(timerKey, timerDurationMillis);
        }
        // Records the first stop time once; until this key exists initServiceBinding opens the
        // drawer on every setup, so the drawer keeps opening until the app has been stopped once.
        if (!preferences.contains(firstRunKey)) {
            if (editor == null) editor = preferences.edit();
            editor.putLong(firstRunKey, System.currentTimeMillis());
        }
        // apply writes asynchronously; one editor carries both changes.
        if (editor != null) editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void playSelectedChant(Chant chant) {
        if (playerService == null) {
            Log.w(logTag, "playerService null");
            return;
        }
        if (chant != null) {
            try {
                // Read before loadChant so that switching chants keeps playing if something was
                // already playing.
                boolean wasPlaying = isPlaying();
                playerService.loadChant(chant);
                if (wasPlaying) {
                    // -1 means play with no timer.
                    playChant(-1);
                }
            } catch (IOException e) {
                // Load failures are turned into an unchecked exception, which ends the app instead
                // of being shown to the user.
                throw new IllegalStateException(e);
            }
            updateCurrentChant();
        }
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the field in step with what the app bar shows, so onDrawerClosed restores the
        // chant title and not the startup one.
        this.title = title;
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.title);
        }
    }

    // Sync the drawer toggle once the activity has been created
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without syncing after the activity is restored, the hamburger icon could show the wrong
        // open/closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    private boolean isPlaying() {
        if (playerService == null) return false;
        ChantStateHolder playbackState = playerService.getPlaybackState();
        // Relies on getPlaybackState never returning null once the service is known.
        return playbackState.playing;
    }

    private Chant getCurrentChant() {
        return (playerService == null) ? null : playerService.getPlaybackState().chant;
    }

    /**
     * Called on resuming and when the service connects.
     *
     * @return true if binding initialised
     */
    private boolean initServiceBinding() {
        // Both conditions are needed: view updates and the first-run drawer need a visible
        // activity, and everything else needs the service.
        if (!visible || playerService == null) {
            Log.d(logTag, "Not initialising service binding now" +
                    ". mVisible: " + visible + ", mPlayerService: " + playerService);
            return false;
        }

        Log.d(logTag, "Initialising service binding");
        playerService.setListener(this);

        // With no current chant there is nothing to show or play, so the activity closes after a
        // toast.
        if (getCurrentChant() == null) {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                    .show();
            finish();
            return false;
        }

        // Open drawer when app first run
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .contains("firstRunTimeMillis")) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }

        populateMenu();
        updateCurrentChant();
        updatePlayStopButton();

        return true;
    }

    void bindPlayerService() {
        bindService(
            new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Marked as bound as soon as the request is made, before onServiceConnected arrives.
        serviceBound = true;
    }

    void unbindPlayerService() {
        // The flag stops a second unbind; any failure is logged and the flag is still cleared.
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (Exception ex) {
                DiagnosticLog.logError("unbindServiceError", ex, this);
            }
            serviceBound = false;
        }
    }

    /**
     * Open newsletter signup page in an Intent.
     */
    private void openNewsletter() {
        final Intent newsletterIntent = new Intent(
                Intent.ACTION_VIEW, IntentUtils.getUriFromResource(R.string.newsletter_url, this));
        IntentUtils.startIntentChooser(newsletterIntent, null, MainActivity.this);
    }

    private void updatePlayStopButton() {
        // Icon shows the action a tap will take: stop while playing, play otherwise.
        int resId = isPlaying() ? R.drawable.ic_stop_white_48dp : R.drawable.ic_play_arrow_white_48dp;
        playStopButton.setImageResource(resId);
    }

    // Same signature as visual play button
    public void playStopChant(@SuppressWarnings("UnusedParameters") View view) {
        if (isPlaying()) {
            pauseChant();
        } else {
            playChant(-1);
        }
    }

    /**
     * Play the chant for the specified number of repeats. (Good way of determining this is to set
     * it to the nearest number to the desired runtime, divided by the chant duration.)
     *
     * @param numberOfRepeats How many times to repeat the chant; -1 when no timer is set.
     */
    private void playChant(int numberOfRepeats) {
        if (playerService == null) {
            Log.w(logTag, "Tried to play chant before service ready (so ignoring)");
            return;
        }

        try {
            // Stops first so a new play always starts from a clean state rather than overlapping
            // the current one.
            playerService.stop();
            playerService.play(numberOfRepeats);

            // Progress updates are only set up for timed playback; with -1 no interval is set.
            if (numberOfRepeats >= 1) {
                // Milliseconds per pixel of the bar; e.g. a 1,800,000 ms run on a 1080 pixel bar
                // gives 1666 ms, while a short run is raised to the 500 ms floor.
                int progressUpdatePeriod = playerService.getDurationMillis() / progressBar.getMax();
                progressUpdatePeriod = Math.max(progressUpdatePeriod, 500); // every half second minimum
                playerService.setProgressInterval(progressUpdatePeriod);
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }

        updatePlayStopButton();
    }

    private void pauseChant() {
        // Assumes a service; playStopChant only reaches here when isPlaying is true, which needs
        // one.
        playerService.stop();
        updatePlayStopButton();
    }

    private void updateCurrentChant() {
        Chant chant = getCurrentChant();
        // Leaves the title, image and button as they are when no chant is loaded.
        if (chant == null) return;

        setTitle(chant.title);
        chantImageView.setImageResource(chant.getImageRes());

        updatePlayStopButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(Gravity.LEFT);

        switch (item.getItemId()) {
            case R.id.timer:
                // The dialog's start button reads the current chant's duration, so it is only
                // offered when a service and chant exist.
                if (playerService == null) return false;
                if (getCurrentChant() == null) return false;
                showTimerDialog();
                return true;

            case android.R.id.home:
                // Toggles the drawer from the home button as well as the drawer toggle.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openAboutSadhguru() {
        startActivity(new Intent(this, AboutSadhguruActivity.class));
    }

    private void openAboutSoundsOfIsha() {
        startActivity(new Intent(this, AboutSoundsOfIshaActivity.class));
    }

    private void openAboutApp() {
        startActivity(new Intent(this, AboutAppActivity.class));
    }

    /**
     * Show detailed instructions on using Vairagya mode
     */
    private void showVairagyaHelp() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.how_to_make_use_of_vairagya);
        builder.setCancelable(true);
        //noinspection deprecation
        builder.setMessage(Html.fromHtml(getString(R.string.how_to_make_use_of_vairagya_msg)));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private void showTimerDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the dialog supplies the container.
        final View view = inflater.inflate(R.layout.timer_dialog, null);
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.timer);
        builder.setCancelable(true);
        builder.setView(view);
        builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Chant currentChant = getCurrentChant();
                // Rounds up so the timer is never shorter than asked, treating chant duration as
                // milliseconds; e.g. 1,800,000 / 420,000 = 4.29 gives 5 repeats.
                int numberOfTimes = (int) Math.ceil(timerDurationMillis * 1.0f / currentChant.duration);
                playChant(numberOfTimes);
            }
        });
        // The seek bar is bound after show, because its changes update the live dialog's title.
        final AlertDialog dialog = builder.show();

        SeekBar seekBar = view.findViewById(R.id.timerSeekBar);
        bindTimerSeekBar(seekBar, dialog);
    }

    private void bindTimerSeekBar(SeekBar timerSeekBar, final Dialog dialog) {
        // Set before setMax(29), while the default maximum still allows any value;
        // durationToProgress never exceeds 29.
        timerSeekBar.setProgress(durationToProgress(timerDurationMillis));
        timerSeekBar.setMax(29);
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The field changes while sliding, even if the dialog is then cancelled, and
                // onStop stores it.
                timerDurationMillis = progressToDurationMillis(progress);
                showTimerDuration(timerDurationMillis, dialog);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        showTimerDuration(timerDurationMillis, dialog);
    }

    private static void showTimerDuration(int durationMillis, Dialog dialog) {
        // Whole minutes, truncated; the seek bar only yields whole minute values.
        int durationMinutes = (int) (durationMillis / (1000L * 60));
        SpannableString spannable = new SpannableString(durationMinutes + " minutes");
        spannable.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(), 0);
        // The chosen length is shown as the dialog title, centred and white.
        dialog.setTitle(spannable);
    }

    // 5, 6 .. 20, 25 .. 90 minutes
    private static int progressToDurationMillis(int progress) {
        // Maps 0 to 5 minutes, 1..15 to 6..20 in steps of one, and 16..29 to 25..90 in steps of
        // five; e.g. 17 gives 20 + 2*5 = 30 minutes.
        if (progress < 0) throw new IllegalArgumentException("Invalid progress: " + progress);
        int durationMinutes;        // Minimum is 5
        // Only 0 can reach this branch after the check above.
        if (progress <= 0) {                            // 0
            durationMinutes = 5;
        } else if (progress <= 15) {                   // 1, 2 .. 15
            durationMinutes = 5 + progress;
        } else if (progress <= 29) {
            durationMinutes = 20 + (progress-15)*5;
        } else {
            durationMinutes = 90;
        }
        return durationMinutes*60*1000;
    }

    /**
     * Inverse of progressToDurationMillis for values on its scale; other minutes round down into
     * the five minute steps, e.g. 33 minutes gives 15 + 13/5 = 17, which maps back to 30.
     */
    private static int durationToProgress(int durationMillis) {
        if (durationMillis < 0) {
            throw new IllegalArgumentException("Invalid durationMillis: " + durationMillis);
        }
        int minutes = (int) (durationMillis / (1000 * 60));
        if (minutes <= 5) {
            return 0;
        } else if (minutes <= 20) { // 6..20
            return minutes - 5;
        } else if (minutes <= 90) { // 21..90
            return 15 + ((minutes - 20) / 5);
        } else {
            // Anything over 90 minutes is pinned to the last position.
            return 29;
        }
    }

    @Override
    public void onBackPressed() {
        // Close drawer when back pressed if it is open
        if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // If at any point the service disconnects then make sure the play button is up to date
            updatePlayStopButton();
        }

        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // Casting to LocalBinder assumes the service runs in this process.
            playerService = ((PlayerService.LocalBinder) binder).getService();
            // Setup may still wait here if the activity is not yet resumed; onResume will then
            // finish it.
            MainActivity.this.initServiceBinding();
        }
    };

    @Override
    public void onProgress(int currentTime, int totalTime) {
        // No total time means nothing timed is running, so the bar is hidden.
        if (totalTime <= 0) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Scales to pixels with long maths to avoid int overflow, and shows at least one pixel;
        // e.g. 900,000 of 1,800,000 ms on 1080 pixels gives 540.
        int progressPixels = (int) Math.max(progressBar.getMax() * (long) currentTime / totalTime, 1);
        progressBar.setProgress(progressPixels);
    }

    @Override
    public void onStateChanged(ChantStateHolder state) {
        // Every service state change refreshes the play/stop icon.
        updatePlayStopButton();
    }

    private void configureActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            Log.w(logTag, "actionBar null");
            return;
        }

        float elevation = getResources().getDimension(R.dimen.standard_elevation);
        // A negative dimension leaves the action bar's own elevation in place.
        if (elevation >= 0.0f) {
            actionBar.setElevation(elevation);
        }
    }
}
