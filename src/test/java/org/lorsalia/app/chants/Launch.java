/*
 * Shared start-up for the Robolectric tests. It registers a media length for every chant's audio,
 * creates PlayerService and makes binds to it return that instance's binder, then launches the
 * activity named by the manifest's launcher intent and drains the main looper. bindPlayerService
 * must run before launch so that the activity's bind finds the service. Its own test prints the
 * title, the drawer entries and the button state.
 */
package org.lorsalia.app.chants;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android would, under Robolectric: the host's part (the chants' media info,
 * PlayerService created and bound), then the launcher intent of the manifest. Run it by name:
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Gives each chant's audio its length, keyed by the asset's offset in the package. */
    static void addMediaInfo() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // Descriptor-based data sources carry no path, so each is keyed by its start offset in the
        // package. Registration below uses the same "asset@" form, which lets the shadow player
        // find a chant's length when a player is given that asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each entry of the albums array is an album resource, whose chants are read with
        // Album.fromResources.
        TypedArray albumIds = res.obtainTypedArray(R.array.albums);
        for (int i = 0; i < albumIds.length(); i++) {
            for (Chant chant : Album.fromResources(albumIds.getResourceId(i, 0), res).chants) {
                // try-with-resources closes each descriptor once its offset has been read.
                try (AssetFileDescriptor afd = app.getAssets().openFd(chant.getAudioPath(false))) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                            new ShadowMediaPlayer.MediaInfo(chant.duration, 0));
                }
            }
        }
        // A TypedArray must be recycled once it has been read.
        albumIds.recycle();
    }

    /** Creates PlayerService and binds it, as Android does for bindService. */
    static ServiceController<PlayerService> bindPlayerService() throws IOException {
        // The media lengths must be in place before the service creates any player.
        addMediaInfo();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's device starts with its music volume at 0; a device in use has some
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        ComponentName name = new ComponentName(app, PlayerService.class);
        // From here on, a bindService call for that component gets the binder that this service
        // instance returned from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(app, PlayerService.class)));
        return service;
    }

    /** Starts the activity that the manifest's launcher intent names, and runs its start-up. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
        // Runs the tasks that start-up posted to the main looper, so the activity is settled when
        // it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        // Prints to standard output and asserts nothing, so this test fails only if start-up
        // throws.
        bindPlayerService();
        MainActivity activity = launch().get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        System.out.println("Drawer:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println(" " + item.getTitle());
            if (item.hasSubMenu()) {
                // Albums are entries with submenus, and their chants are printed indented below
                // them.
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    System.out.println("     - " + item.getSubMenu().getItem(j).getTitle());
                }
            }
        }
        ImageView button = (ImageView) activity.findViewById(R.id.playStopButton);
        // The button counts as stop when its drawable came from the white stop icon, and as play
        // otherwise.
        boolean stop = shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_stop_white_48dp;
        System.out.println("Button: " + (stop ? "stop" : "play"));
    }
}
