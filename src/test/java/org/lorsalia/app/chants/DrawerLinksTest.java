/*
 * Drives the drawer's non-chant entries on a launched MainActivity under Robolectric and checks
 * which intents they start. Before each test the player service is bound and the app launched. The
 * shadow package manager then holds no apps that take the links, so a test installs fake
 * activities with install to decide what an intent can resolve to. The About entries are opened by
 * taking the intent the drawer started and building that activity from it; their list rows are
 * then read and tapped by position.
 */
package org.lorsalia.app.chants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerLinksTest {
    private MainActivity activity;
    /**
     * Shadow of the app's package manager, so tests can add activities and intent filters that
     * later intent lookups made by the app will match.
     */
    private ShadowPackageManager packages;

    @Before
    public void start() throws Exception {
        Launch.bindPlayerService();
        activity = Launch.launch().get();
        packages = shadowOf(activity.getPackageManager());
    }

    /** Installs an app whose activity takes the action for the scheme. */
    private void install(String packageName, String action, String scheme) {
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        // The activity is registered first so the filter added below has a component to belong to.
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit intents passed to startActivity only match
        // filters that list that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(app, filter);
    }

    private void installBrowser() {
        install("org.example.browser", Intent.ACTION_VIEW, "https");
    }

    private void chooseInDrawer(int titleRes) {
        PlaybackTest.chooseInDrawer(activity, activity.getString(titleRes));
    }

    /**
     * Takes the next started-activity intent recorded on that activity's shadow, or null when none
     * was started; each call consumes one, so repeated taps are checked one intent at a time.
     */
    private Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void donateOpensThePageWhenAnAppCanShowIt() {
        // With no app for the https scheme the entry starts nothing, so the page only opens once a
        // browser is installed.
        chooseInDrawer(R.string.donate);
        assertNull(started(activity));

        installBrowser();
        chooseInDrawer(R.string.donate);
        assertEquals(activity.getString(R.string.isha_donate_url), started(activity).getDataString());
    }

    @Test
    public void theNewsletterOpensWithTheCampaignTags() {
        installBrowser();
        chooseInDrawer(R.string.newsletter);
        // The newsletter link gets three fixed campaign query parameters appended to the stored
        // address.
        assertEquals(activity.getString(R.string.newsletter_url)
                        + "?utm_source=android&utm_medium=mobileapp&utm_campaign=ishachants",
                started(activity).getDataString());
    }

    @Test
    public void howToUseShowsItsFormattedMessage() {
        chooseInDrawer(R.string.how_to_make_use_of_vairagya);
        // The entry shows a dialog rather than starting an activity; its message is read through
        // the platform's message view id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
        assertTrue(message.toString().startsWith("Choose a chant"));
        // At least one StyleSpan proves the message is formatted text and not plain.
        assertTrue(((Spanned) message).getSpans(0, message.length(), StyleSpan.class).length > 0);
    }

    /** Opens the About screen that the drawer entry starts, and lays out its rows. */
    private Activity openAbout(int titleRes, Class<? extends Activity> screen) {
        chooseInDrawer(titleRes);
        Intent intent = started(activity);
        // The drawer must have started the expected screen, checked by class name, before that
        // screen is built from the same intent so any extras set by the drawer reach it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its ListView has laid out
        // its children before rows are read.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View row(Activity about, int position) {
        // The child index is used as the adapter position, which holds only while the list is not
        // scrolled.
        return ((ListView) about.findViewById(android.R.id.list)).getChildAt(position);
    }

    private static void tapRow(Activity about, int position) {
        ListView list = (ListView) about.findViewById(android.R.id.list);
        // performItemClick fires the list's item click listener, with the same value given as
        // position and id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutTheAppShowsTheVersionAndOpensTheAppSettings() {
        Activity about = openAbout(R.string.about_the_app, AboutAppActivity.class);
        assertEquals("Chants", text(row(about, 0), android.R.id.title));
        assertEquals("1.0", text(row(about, 0), android.R.id.summary));

        // Tapping the first row asks for the system's app details screen for this package.
        tapRow(about, 0);
        Intent settings = started(about);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:org.lorsalia.app.chants", settings.getDataString());
    }

    @Test
    public void sendEmailTakesMailtoThenSendThenToasts() throws Exception {
        Activity about = openAbout(R.string.about_the_app, AboutAppActivity.class);
        assertEquals("support@example.org", text(row(about, 1), android.R.id.summary));

        // With no app for mailto or for sending, the row starts nothing and shows a toast instead.
        tapRow(about, 1);
        assertNull(started(about));
        assertEquals("No app to send email", ShadowToast.getTextOfLatestToast());

        // An app that only takes ACTION_SEND with the email list type makes the row fall back to a
        // send intent.
        ComponentName sender = new ComponentName("org.example.send", "org.example.send.Main");
        packages.addActivityIfNotPresent(sender);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("vnd.android.cursor.dir/email");
        packages.addIntentFilterForActivity(sender, send);
        tapRow(about, 1);
        assertEquals(Intent.ACTION_SEND, emailOf(started(about)).getAction());

        // Once a mailto app is installed too, the row uses ACTION_SENDTO, with the address as the
        // mailto data, the app name as subject and a body that carries the version code.
        install("org.example.mail", Intent.ACTION_SENDTO, "mailto");
        tapRow(about, 1);
        Intent email = emailOf(started(about));
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@example.org", email.getData().getSchemeSpecificPart());
        assertEquals("Chants", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("appVersionCode=1"));
    }

    private static Intent emailOf(Intent chooser) {
        // Both email paths are started through a chooser, and the real intent sits in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutTheSoundsShowsItsTextAndAccountsWithoutInstagram() {
        Activity about = openAbout(R.string.about_sounds_of_isha, AboutSoundsOfIshaActivity.class);
        assertEquals(about.getString(R.string.about_sounds_of_isha_text), text(row(about, 0), android.R.id.summary));
        View accounts = row(about, 1);
        // The sounds' accounts row hides its instagram button.
        assertEquals(View.GONE, accounts.findViewById(R.id.instagram).getVisibility());

        // The twitter and facebook buttons start their web pages even with no browser installed,
        // while the youtube one starts nothing until a browser is.
        accounts.findViewById(R.id.twitter).performClick();
        assertEquals("https://twitter.com/example_sounds", started(about).getDataString());
        accounts.findViewById(R.id.facebook).performClick();
        assertEquals("https://www.facebook.com/example.sounds", started(about).getDataString());
        accounts.findViewById(R.id.youtube).performClick();
        assertNull(started(about));
        installBrowser();
        accounts.findViewById(R.id.youtube).performClick();
        assertEquals("https://www.youtube.com/user/examplesounds", started(about).getDataString());
    }

    @Test
    public void aboutTheTeacherOpensTheAccountsInTheirAppsWhereInstalled() {
        Activity about = openAbout(R.string.about_sadhguru, AboutSadhguruActivity.class);
        assertEquals(about.getString(R.string.about_sadhguru_text), text(row(about, 0), android.R.id.summary));
        View accounts = row(about, 1);

        // With no app for https the instagram button starts nothing; with only a browser it opens
        // the web profile and sets no package, so any browser may take it.
        accounts.findViewById(R.id.instagram).performClick();
        assertNull(started(about));
        installBrowser();
        accounts.findViewById(R.id.instagram).performClick();
        Intent web = started(about);
        assertEquals("https://instagram.com/_u/example_teacher", web.getDataString());
        assertNull(web.getPackage());

        // Installing apps under those two packages switches the buttons to app intents: the
        // instagram intent gets its package set, and facebook uses a page link in the fb scheme.
        install("com.instagram.android", Intent.ACTION_VIEW, "https");
        install("com.facebook.katana", Intent.ACTION_VIEW, "fb");
        accounts.findViewById(R.id.instagram).performClick();
        assertEquals("com.instagram.android", started(about).getPackage());
        accounts.findViewById(R.id.facebook).performClick();
        assertEquals("fb://page/1000000001", started(about).getDataString());
    }
}
