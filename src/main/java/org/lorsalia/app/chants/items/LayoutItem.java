/*
 * Inflates a layout resource into a list row only when no reusable view is passed in, and then
 * always calls fillView, so subclasses must set or reset every field they touch.
 */
package org.lorsalia.app.chants.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LayoutItem implements Item {
  private final int layoutId;
  private final LayoutInflater inflater;

  public LayoutItem(int layoutId, LayoutInflater inflater) {
    this.layoutId = layoutId;
    this.inflater = inflater;
  }

  @Override public final View createView(View reusable, ViewGroup root) {
    if (reusable == null) {
      // attachToRoot is false, so the parent only supplies layout params and the list adds the
      // view itself.
      reusable = inflater.inflate(layoutId, root, false);
    }
    fillView(reusable);
    return reusable;
  }

  protected abstract void fillView(View view);
}
