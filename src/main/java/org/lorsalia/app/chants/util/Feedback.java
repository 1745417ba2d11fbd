/*
 * A single-constant enum that holds the support email resource. addItem adds a LinkItem row
 * showing that address; tapping it builds an email intent (mailto SENDTO first, ACTION_SEND with
 * an email type as fallback) with the app name as subject and a body made of a comment prompt, the
 * environment map and the version code. The intent opens in a chooser titled with the app name,
 * and a toast appears when nothing can handle it. The class also turns a screen-name resource into
 * a Twitter intent.
 */
package org.lorsalia.app.chants.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Collection;
import java.util.Map;

import org.lorsalia.app.chants.R;
import org.lorsalia.app.chants.items.Item;
import org.lorsalia.app.chants.items.LinkItem;

/**
 Feedback action that sends an email to the support address from strings.xml
 */
public enum Feedback {
  ISHA(R.string.support_email);

  private static final String TAG = Feedback.class.getSimpleName();

  private final int supportEmailResId;

  private Feedback(int supportEmailResourceId) {
    this.supportEmailResId = supportEmailResourceId;
  }

  public void addItem(Collection<Item> items, final Activity activity) {
    // A resource id of 0 means no address is configured, so no row is added.
    if (supportEmailResId != 0) {
      // Only create the widget if the email address is known
      items.add(new LinkItem(R.string.send_email_to_developer, supportEmailResId, activity) {

        @Override
        public void performAction(View view) {
          // buildFeedbackIntent returns null when neither intent resolves; startIntentChooser
          // returns false for null, which leads to the toast.
          final Intent feedbackIntent = buildFeedbackIntent(activity);
          if (!IntentUtils.startIntentChooser(feedbackIntent, activity.getString(R.string.app_name), activity)) {
            Toast.makeText(activity, "No app to send email", Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  private static Intent buildFeedbackIntent(Context ctx) {
    // This reads the ISHA constant's resource, whichever constant added the row.
    String supportEmail = ctx.getString(ISHA.supportEmailResId);
    String supportSubject = ctx.getString(R.string.app_name);
    Map<String, String> envInfo = DiagnosticLog.collectEnvInfo(ctx);
    // Adding to the map is fine because collectEnvInfo returns a fresh map.
    envInfo.put("appVersionCode", String.valueOf(IntentUtils.getVersionCode(ctx)));
    String extra = "Please enter comments/bugs here:";
    // The three newlines end the prompt line and leave two blank lines for the user's text before
    // the setup info.
    extra = extra + "\n\n\n";
    extra += "Information about your setup:\n\n" + envInfo.toString();

    Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", supportEmail, null));
    if (!IntentUtils.isIntentResolvable(feedbackIntent, ctx)) {
      Log.d(TAG, "mailto: not supported so using regular SEND action instead");
      feedbackIntent = buildFallbackIntent(supportEmail);
      if (!IntentUtils.isIntentResolvable(feedbackIntent, ctx)) {
        Log.d(TAG, "regular SEND action not supported either!");
        // A null return here is what makes the tap show the toast.
        return null;
      }
    }

    // Embed the feedback data in the intent as extras.
    feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
    feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, supportSubject);
    feedbackIntent.putExtra(Intent.EXTRA_TEXT, extra);

    return feedbackIntent;
  }

  /**
   * The fallback has no data URI, so the recipient travels only in EXTRA_EMAIL, and the email MIME
   * type limits the candidate apps.
   */
  static Intent buildFallbackIntent(String supportEmail) {
    Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
    fallbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
    fallbackIntent.setType("vnd.android.cursor.dir/email");
    return fallbackIntent;
  }

  /**
   * Creates a Twitter intent for the screen name in the given string resource.
   */
  public static Intent createTwitterIntent(int screenNameResId, Context ctx) {
    // Passing a null userId skips the app-specific attempt, so buildTwitterIntent returns an
    // ACTION_VIEW for the web profile of the screen name.
    return IntentUtils.buildTwitterIntent(null, ctx.getString(screenNameResId), ctx);
  }
}
