/*
 * Title and summary are read from string resources once, in the constructor, and then served as
 * fixed text. Both isClickable and performAction call getIntent, so a subclass that returns an
 * intent builds it once per query and again on each tap.
 */
package org.lorsalia.app.chants.items;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

public abstract class TitledItem extends PreferenceItem {

  private final Activity activity;
  CharSequence title;
  CharSequence summary;

  public TitledItem(int titleResId, int urlResId, Activity activity) {
    super(LayoutInflater.from(activity));
    this.activity = activity;
    title = activity.getString(titleResId);
    // A summary resource id of 0 leaves summary null, which makes PreferenceItem hide the summary
    // view.
    if (urlResId != 0) {
      summary = activity.getString(urlResId);
    }
  }

  @Override public CharSequence getTitle() {
    return title;
  }

  @Override public CharSequence getSummary() {
    return summary;
  }

  @Override public boolean isClickable() {
    return getIntent() != null;
  }

  @Override public void performAction(View view) {
    Intent intent = getIntent();
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }

  Intent getIntent() {
    // Subclasses return an intent to become clickable
    return null;
  }
}
