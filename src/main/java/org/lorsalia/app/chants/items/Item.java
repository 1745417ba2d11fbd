package org.lorsalia.app.chants.items;

import android.view.View;
import android.view.ViewGroup;

/**
 * An entry of a list of items, each with its own view.
 */
public interface Item {

  /**
   * Returns the item's view, reusing the given view when it is not null.
   */
  View createView(View reusable, ViewGroup parent);

  /**
   * Performs the item's action.
   */
  void performAction(View view);

  /**
   * Tells the list whether tapping the row should call performAction; false rows show content but
   * take no row tap.
   */
  boolean isClickable();
}
