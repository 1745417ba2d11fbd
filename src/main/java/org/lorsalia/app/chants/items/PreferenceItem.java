/*
 * Fills the layout's android.R.id.title and android.R.id.summary views from getTitle and
 * getSummary on every bind. A null summary hides the summary view, and a non-null one shows it
 * again, because a reused view may still be hidden from an earlier row.
 */
package org.lorsalia.app.chants.items;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.lorsalia.app.chants.R;

/**
 * An item showing a title and an optional summary.
 */
public abstract class PreferenceItem extends LayoutListItem {

  /**
   * Only the three-argument constructor can set this; the other two constructors pass false.
   */
  private final boolean singleLine;

  protected PreferenceItem(LayoutInflater inflater) {
    this(R.layout.preference_non_header_list_item, inflater);
  }

  protected PreferenceItem(int layoutId, LayoutInflater inflater) {
    this(layoutId, false, inflater);
  }

  protected PreferenceItem(int layoutId, boolean singleLine, LayoutInflater inflater) {
    super(layoutId, inflater);
    this.singleLine = singleLine;
  }

  @Override public void fillView(View view) {
    ((TextView) view.findViewById(android.R.id.title)).setText(getTitle());
    TextView summary = view.findViewById(android.R.id.summary);
    if (singleLine) {
      summary.setSingleLine();
      summary.setEllipsize(TextUtils.TruncateAt.END);
    }
    CharSequence summaryText = getSummary();
    if (summaryText == null) {
      summary.setVisibility(View.GONE);
    } else {
      // Visibility is set again here because the view may be reused from a row whose summary was
      // null.
      summary.setVisibility(View.VISIBLE);
      summary.setText(summaryText);
    }
  }

  public abstract CharSequence getTitle();
  public abstract CharSequence getSummary();
}
