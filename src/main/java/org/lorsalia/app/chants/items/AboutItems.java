/*
 * Builds the rows of an about screen. A clickable row shows the app name and version and opens the
 * system app-details screen for this package. Two non-clickable rows hold social-network buttons,
 * each row wired to its own set of account string resources. A feedback row comes from Feedback.
 * Each factory captures the Activity in an anonymous subclass, and the social-row factories return
 * null when no Twitter intent can be built, so callers must accept a null row.
 */
package org.lorsalia.app.chants.items;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Collection;

import org.lorsalia.app.chants.R;
import org.lorsalia.app.chants.util.Feedback;
import org.lorsalia.app.chants.util.IntentUtils;

public class AboutItems {

  private static final String TAG = "c";

  /**
   * Creates the About item showing the app name and version.
   */
  public static Item aboutItem(final Activity activity) {
    // The one-argument PreferenceItem constructor uses the shared preference_non_header_list_item
    // layout.
    return new PreferenceItem(LayoutInflater.from(activity)) {

      @Override public CharSequence getTitle() {
        return activity.getString(R.string.app_name);
      }

      @Override public CharSequence getSummary() {
        // getPackageInfo wraps NameNotFoundException in an IllegalStateException, so a missing own
        // package surfaces as a runtime error here rather than as a null summary.
        return IntentUtils.getPackageInfo(
            activity.getPackageName(), activity.getPackageManager()).versionName;
      }

      // The intent names the settings component explicitly and carries a package: URI built from
      // this app's package name.
      @Override public void performAction(View view) {
        // Go to the app settings
        final Intent intent = IntentUtils.buildAppSettingsIntent(activity.getPackageName());
        if (intent != null) {
          activity.startActivity(intent);
        }
      }

      // Returning true lets the list send row taps to performAction.
      @Override public boolean isClickable() {
        return true;
      }
    };
  }

  /**
   * The Twitter intent is built once here and reused on every tap, while the other three buttons
   * read their string resources only when tapped.
   */
  public static LayoutListItem sadhguruItem(final Activity activity) {
    final Intent twitterIntent = Feedback.createTwitterIntent(R.string.twitter_screen_name, activity);
    if (twitterIntent == null) {
      // The null check happens before any view work, so a caller gets either a complete row or
      // none.
      return null;
    }
    return new LayoutListItem(R.layout.social_networks_list_item, LayoutInflater.from(activity)) {
      // fillView runs on every createView, including reused views, so the listeners are set again
      // on each bind; the layout must contain all four ids, or findViewById returns null and
      // setOnClickListener fails.
      @Override public void fillView(View view) {
        bindTwitter(view.findViewById(R.id.twitter));
        bindFacebook(view.findViewById(R.id.facebook));
        bindInstagram(view.findViewById(R.id.instagram));
        bindYoutube(view.findViewById(R.id.youtube));
      }

      // Taps on the row itself do nothing; only the four buttons act.
      @Override public void performAction(View view) {
      }

      private void bindTwitter(View view) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            activity.startActivity(twitterIntent);
          }
        });
      }

      private void bindFacebook(View view) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            // openFacebook first tries the app page with the numeric id and falls back to the web
            // page for the screen name.
            IntentUtils.openFacebook(
                activity.getString(R.string.facebook_user_id),
                activity.getString(R.string.facebook_screen_name),
                activity);
          }
        });
      }

      private void bindInstagram(View view) {

        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            // openInstagram tries the Instagram app first and otherwise offers the web URL through
            // startIntentChooser.
            IntentUtils.openInstagram(activity.getString(R.string.instagram_screen_name), activity);
          }
        });
      }

      private void bindYoutube(View view) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            // With a null title, startIntentChooser starts the intent directly, and silently does
            // nothing when no activity resolves it.
            IntentUtils.openYoutube(activity.getString(R.string.youtube_screen_name), activity);
          }
        });
      }

      @Override public boolean isClickable() {
        return false;
      }
    };
  }

  public static LayoutListItem soundsOfIshaItem(final Activity activity) {
    // Same row layout as sadhguruItem but with the second set of account resources.
    final Intent soundsIntent = Feedback.createTwitterIntent(R.string.twitter_screen_name_sounds_of_isha, activity);
    if (soundsIntent == null) {
      return null;
    }
    return new LayoutListItem(R.layout.social_networks_list_item, LayoutInflater.from(activity)) {
      @Override public void fillView(View view) {
        bindTwitter(view.findViewById(R.id.twitter));
        bindFacebook(view.findViewById(R.id.facebook));
        bindInstagram(view.findViewById(R.id.instagram));
        bindYoutube(view.findViewById(R.id.youtube));
      }

      @Override public void performAction(View view) {
      }

      private void bindTwitter(View view) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            activity.startActivity(soundsIntent);
          }
        });
      }

      private void bindFacebook(View view) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            IntentUtils.openFacebook(
                activity.getString(R.string.facebook_user_id_sounds_of_isha),
                activity.getString(R.string.facebook_screen_name_sounds_of_isha),
                activity);
          }
        });
      }

      private void bindInstagram(View view) {
        // This account set has no Instagram entry, so the button is removed from the layout
        // instead of being bound.
        view.setVisibility(View.GONE);
      }

      private void bindYoutube(View view) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            IntentUtils.openYoutube(activity.getString(R.string.youtube_screen_name_sounds_of_isha), activity);
          }
        });
      }

      @Override public boolean isClickable() {
        return false;
      }
    };
  }

  /**
   * Feedback adds a row only when its support email resource id is non-zero, so the collection may
   * come back unchanged.
   */
  public static void addFeedbackItems(Collection<Item> items, Activity activity) {
    Feedback.ISHA.addItem(items, activity);
  }
}
