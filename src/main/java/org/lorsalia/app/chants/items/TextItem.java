/*
 * A non-clickable row that shows a single string resource in the summary view of the shared
 * preference layout and hides the title view.
 */
package org.lorsalia.app.chants.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.lorsalia.app.chants.R;

public class TextItem extends LayoutListItem {
  private final int textResId;

  public TextItem(int textResId, LayoutInflater inflater) {
    super(R.layout.preference_non_header_list_item, inflater);
    this.textResId = textResId;
  }

  @Override protected void fillView(View view) {
    TextView title = view.findViewById(android.R.id.title);
    // The summary view carries the text, so the title is hidden rather than left empty.
    title.setVisibility(View.GONE);
    ((TextView) view.findViewById(android.R.id.summary)).setText(textResId);
  }

  @Override public void performAction(View view) {
    // Do nothing
  }

  /**
   * Both false here and the no-op performAction keep taps on this row from doing anything.
   */
  @Override public boolean isClickable() {
    return false;
  }
}
