/*
 * A named LayoutItem subtype with no logic of its own; the social rows are returned as this type.
 */
package org.lorsalia.app.chants.items;

import android.view.LayoutInflater;

public abstract class LayoutListItem extends LayoutItem {

  public LayoutListItem(int layoutId, LayoutInflater inflater) {
    super(layoutId, inflater);
  }
}
