/*
 * A titled row whose summary is a URL-like string resource trimmed for display, and whose tap
 * opens the untrimmed resource in an ACTION_VIEW intent.
 */
package org.lorsalia.app.chants.items;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.lorsalia.app.chants.util.IntentUtils;

public class LinkItem extends TitledItem {

  private final Activity activity;
  int urlResId;

  public LinkItem(int titleResId, int urlResId, Activity activity) {
    super(titleResId, urlResId, activity);
    this.activity = activity;
    this.urlResId = urlResId;
  }

  @Override public CharSequence getSummary() {
    CharSequence summary = super.getSummary();
    if (summary != null) {
      if (summary.toString().startsWith("http")) {
        summary = summary.subSequence(summary.toString().indexOf("://") + 3, summary.length());
      }
      if (summary.charAt(summary.length() - 1) == '/') {
        summary = summary.subSequence(0, summary.length() - 1);
      }
    }
    return summary;
  }

  @Override public void fillView(View view) {
    super.fillView(view);
    TextView summary = view.findViewById(android.R.id.summary);
    if (summary != null) {
      // This runs after super.fillView, so it overrides PreferenceItem's end ellipsis; cutting in
      // the middle keeps both the host and the tail of a long link visible.
      summary.setSingleLine(true);
      summary.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }
  }

  @Override Intent getIntent() {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // getUriFromResource appends utm query parameters only to http(s) URLs whose text matches its
    // filter; other URIs pass through unchanged.
    intent.setData(IntentUtils.getUriFromResource(urlResId, activity));
    return intent;
  }

  /**
   * This overrides TitledItem's getIntent-based check; the intent built here is never null.
   */
  @Override public boolean isClickable() {
    return true;
  }
}
