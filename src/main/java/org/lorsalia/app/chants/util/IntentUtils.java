package org.lorsalia.app.chants.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

public class IntentUtils {
  private static final String TAG = "c";

  public static Uri buildChantUri(String category, String chantId) {
    // The category and id are joined as they stand, so a "/" inside either adds path segments.
    return Uri.parse("isha:chant/" + category + "/" + chantId);
  }

  /**
   * Gets the string resource, or placeholder like "<aName>" if there is an error.
   */
  public static CharSequence getStringOrPlaceholder(String entryName, String packageName, Resources res) {
    CharSequence string;
    // Builds a fully qualified name "package:string/entry", so the package comes from packageName
    // and not from getIdentifier's arguments.
    String name = packageName + ":string/" + entryName;
    try {
      int resId = res.getIdentifier(name, null, null);
      string = res.getText(resId);
    } catch (Exception e) {
      // On a missing resource getText throws, and the placeholder shows the looked-up name
      // instead.
      string = "<" + name + ">";
    }
    return string;
  }

  /**
   * Gets the drawable resource, or <code>-1</code> if there is an error.
   */
  public static int getDrawableId(String drawableName, String packageName, Resources res) {
    try {
      // getIdentifier returns 0, not -1, when the name is missing, so callers may see either value
      // for failure.
      return res.getIdentifier(drawableName, "drawable", packageName);
    } catch (Exception e) {
      Log.e(TAG, "Unable to find drawable resource named: " + drawableName);
      return -1;
    }
  }
  public static PackageInfo getOwnPackageInfo(Context context) {
     return getPackageInfo(context.getPackageName(), context.getPackageManager());
   }

   /**
    * Wrapper that handles exception when getting application info versionCode or versionName.
    */
   public static PackageInfo getPackageInfo(String packageName, PackageManager pm) {
     try {
       return pm.getPackageInfo(packageName, 0);
     } catch (PackageManager.NameNotFoundException e) {
       // Turns the checked exception into an unchecked one, so callers must not expect a null
       // result.
       throw new IllegalStateException(e);
     }
   }

   /**
    * Extracts the application version code from the manifest.
    */
   public static int getVersionCode(Context context) {
     return getOwnPackageInfo(context).versionCode;
   }

   /**
    * Builds an intent to jump to the application settings.
    */
   public static Intent buildAppSettingsIntent(String packageName) {
     Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
     // The explicit component targets the stock Settings app; where that class is absent,
     // startActivity throws ActivityNotFoundException.
     intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
     intent.setData(Uri.parse("package:" + packageName));
     return intent;
   }

   public static boolean isIntentResolvable(Intent intent, Context ctx) {
     // MATCH_DEFAULT_ONLY counts only activities that take implicit intents, matching how
     // startActivity resolves them.
     return ctx.getPackageManager()
         .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
         .size() > 0;
   }

   /**
    * Creates Twitter intent to follow the given screen name, or open in the browser.
    */
   public static Intent buildTwitterIntent(String userId, String screenName, Context ctx) {
     // Try twitter app first
     if (userId != null) {
       Intent intent = new Intent(Intent.ACTION_VIEW,
         Uri.parse("https://twitter.com/intent/follow?user_id=" + userId));
       // Limited to the Twitter app; used only when it resolves, else the web URL below is used.
       intent.setPackage("com.twitter.android");
       if (IntentUtils.isIntentResolvable(intent, ctx)) {
         return intent;
       }
     }

     Intent intent = new Intent(Intent.ACTION_VIEW,
       Uri.parse("https://twitter.com/" + screenName));
     // Clears any package so any browser or app can handle the web URL.
     intent.setPackage(null);
     return intent;
   }

   /**
    * Opens the facebook app, or the web page when the app is not available.
    *
    * @param userId the numeric id, or null to skip the app
    * @param screenName the human readable id, or null to skip the web page
    */
   public static void openFacebook(String userId, String screenName, Activity activity) {
     // Try fb app first
     Intent intent = new Intent(Intent.ACTION_VIEW);
     if (userId != null) {
       intent.setData(Uri.parse("fb://page/" + userId));
       // Only the Facebook app handles fb: URIs, so the web page is used when it doesn't resolve.
       intent.setPackage("com.facebook.katana");
       if (isIntentResolvable(intent, activity)) {
         activity.startActivity(intent);
         return;
       }
     }

     // With both ids null nothing is started and the click does nothing.
     if (screenName != null) {
       intent = new Intent(Intent.ACTION_VIEW);
       intent.setData(Uri.parse("https://www.facebook.com/" + screenName));
       activity.startActivity(intent);
     }
   }

   public static void openInstagram(String screenName, Activity activity){
     // The "_u/" path is used for the Instagram app and for the web fallback alike.
     Uri uri = Uri.parse("https://instagram.com/_u/" + screenName);

     Intent intent = new Intent(Intent.ACTION_VIEW);
     intent.setPackage("com.instagram.android");
     intent.setData(uri);
     if (isIntentResolvable(intent, activity)) {
       activity.startActivity(intent);
       return;
     }
     // Clears the app package so any browser can take the same URL; it is not launched if nothing
     // resolves.
     intent.setPackage(null);
     startIntentChooser(intent, null, activity);
   }

   public static void openYoutube(String screenName, Activity activity){
     Uri uri = Uri.parse("https://www.youtube.com/user/"+ screenName);

     Intent intent = new Intent(Intent.ACTION_VIEW,uri);
     startIntentChooser(intent, null, activity);
   }

   /**
    * Launches the intent, in a chooser dialog when a title is given.
    *
    * <p>
    * If no activity exists to handle the intent, this method logs a warning and returns false.
    *
    * @param intent the intent to launch
    * @param title the title of the dialog
    * @param activity the context from which to launch the intent
    */
   public static boolean startIntentChooser(Intent intent, CharSequence title,
       Activity activity) {
     if (intent == null) {
       return false;
     }

     // Checked before startActivity, which would throw ActivityNotFoundException for an
     // unresolvable intent.
     if (!isIntentResolvable(intent, activity)) {
       Log.w(TAG, "intent not available: " + intent);
       return false;
     }

     if (title != null) {
       intent = Intent.createChooser(intent, title);
       if (intent == null) {
         return false;
       }
     }
     activity.startActivity(intent);
     return true;
   }

   public static Uri getUriFromResource(int urlResId, Context ctx) {
     String urlString = ctx.getString(urlResId);
     Uri urlUri = Uri.parse(urlString);

     // Do nothing for other sites
     if (!urlString.contains("isha") && !urlString.contains("sadhguru")) {
       return urlUri;
     }

     // Do nothing for intent:// or other non-http schemes
     String scheme = urlUri.getScheme();
     // A null scheme (a relative URL) still gets the parameters.
     if (scheme != null && !scheme.startsWith("http")) {
       return urlUri;
     }

     Uri.Builder ub = urlUri.buildUpon();
     // appendQueryParameter adds the parameter even if one with that name is already present, so a
     // URL that already has it ends up with two.
     ub.appendQueryParameter("utm_source", "android");
     ub.appendQueryParameter("utm_medium", "mobileapp");
     ub.appendQueryParameter("utm_campaign", "ishachants");
     return ub.build();
   }

}
