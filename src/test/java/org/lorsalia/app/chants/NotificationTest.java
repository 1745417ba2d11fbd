/*
 * Checks the notification that PlayerService shows while the app is in the background, and how the
 * service's lifetime follows it. Each test binds the service and launches the app; leaveApp then
 * plays Android's part in stopping the activity and unbinding. The notification is read from the
 * shadow NotificationManager, and its content view is applied afresh each time, because an applied
 * view does not follow later updates.
 */
package org.lorsalia.app.chants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private ServiceController<PlayerService> service;
    private ActivityController<MainActivity> controller;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        service = Launch.bindPlayerService();
        controller = Launch.launch();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the app: the activity stops, and Android unbinds its last client from the service. */
    private void leaveApp() {
        controller.pause().stop();
        // The service sees its last client leave only through this onUnbind call; idle then runs
        // whatever it posts in reply.
        service.get().onUnbind(new Intent(app, PlayerService.class));
        idle();
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with id 121 is shown.
        return shadowOf(manager).getNotification(121);
    }

    private View notificationView() {
        // Each call inflates the notification's current content view, so clicks and icon checks
        // see its latest state.
        return shown().contentView.apply(app, new FrameLayout(app));
    }

    private boolean offersStop(View notification) {
        ImageView button = (ImageView) notification.findViewById(R.id.playStopButton);
        // The notification uses the grey stop icon, unlike the white one on the activity's button.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_stop_grey600_48dp;
    }

    @Test
    public void theNotificationPlaysOnBehindTheAppWithItsOwnButton() throws Exception {
        controller.get().findViewById(R.id.playStopButton).performClick();
        leaveApp();

        // After leaving while playing, playback goes on and the service runs in the foreground
        // with the notification's id.
        assertTrue(service.get().getPlaybackState().playing);
        assertEquals(121, shadowOf(service.get()).getLastForegroundNotificationId());
        View view = notificationView();
        assertEquals("Chant One", ((TextView) view.findViewById(R.id.chantTitle)).getText().toString());
        assertEquals("Mantras", ((TextView) view.findViewById(R.id.albumTitle)).getText().toString());
        ImageView image = (ImageView) view.findViewById(R.id.chantImageView);
        assertEquals(R.drawable.mantras, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(offersStop(view));

        // Clicking the applied view sends the button's pending intent; idle lets the resulting
        // broadcasts reach the service before the state is checked.
        view.findViewById(R.id.playStopButton).performClick();
        idle();
        assertFalse(service.get().getPlaybackState().playing);
        view = notificationView();
        assertFalse(offersStop(view));

        view.findViewById(R.id.playStopButton).performClick();
        idle();
        assertTrue(service.get().getPlaybackState().playing);
        assertTrue(offersStop(notificationView()));

        notificationView().findViewById(R.id.playStopButton).performClick();
        idle();
        // The delete intent is what dismissing the notification sends; with playback already
        // stopped, the service then stops itself.
        shown().deleteIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void comingBackToTheAppHidesTheNotification() throws Exception {
        controller.get().findViewById(R.id.playStopButton).performClick();
        leaveApp();
        // Launching again binds to the same service, which then removes its notification.
        controller = Launch.launch();
        assertNull(shown());
        assertTrue(PlaybackTest.showsStop((ImageView) controller.get().findViewById(R.id.playStopButton)));
    }

    @Test
    public void leavingAStoppedChantShowsNoNotificationAndStopsTheService() {
        // With nothing playing, leaving shows no notification and the service stops at once.
        leaveApp();
        assertNull(shown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theServiceStaysWhileAClientIsBoundOrTheNotificationShows() throws Exception {
        // Play and then stop while the activity is still bound: the service stays.
        controller.get().findViewById(R.id.playStopButton).performClick();
        controller.get().findViewById(R.id.playStopButton).performClick();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        controller.get().findViewById(R.id.playStopButton).performClick();
        leaveApp();
        // Stopping from the notification after leaving also keeps the service, because the
        // notification is still shown.
        notificationView().findViewById(R.id.playStopButton).performClick();
        idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aBroadcastAfterDestroyIsIgnored() {
        // LocalBroadcastManager delivers on the main looper, so this PLAY broadcast is still
        // pending when the service is destroyed. idle then delivers it, and the destroyed service
        // must not start playback.
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(PlayerService.PlayerAction.PLAY.actionName));
        controller.pause().stop();
        service.destroy();
        idle();
        assertFalse(service.get().getPlaybackState().playing);
    }
}
