package org.lorsalia.app.chants.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that always measures as a square, as described in onMeasure.
 */
public class MaxSquareView extends View {
  public MaxSquareView(Context context, AttributeSet set) {
    super(context, set);
  }
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Measures a square: the smaller of the given sizes wins,
    // a default of 100 is used when neither size is given.
    int width, height;

    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      width = MeasureSpec.getSize(widthMeasureSpec);
    } else {

      // No width is given, indicate that with -1
      width = -1;
    }
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      height = MeasureSpec.getSize(heightMeasureSpec);
      if (width < 0) {

        // A height is given but no width, make it square.
        setMeasuredDimension(height, height);
      } else {

        // A width is given and there is a height too...
        // Let the smallest decide.
        int size = Math.min(width, height);
        // With width 300 and height 200 both given, the view measures 200 by 200, so it never
        // exceeds either bound.
        setMeasuredDimension(size, size);
      }
    } else {
      if (width < 0) {

        // There is no width and height given either, this view is
        // unspecified, pick some default size (100)
        setMeasuredDimension(100, 100);
      } else {

        // A width is given, make it square.
        setMeasuredDimension(width, width);
      }
    }
  }
}
