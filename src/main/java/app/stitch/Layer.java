/*
 * Something with a depth and an order, drawn into integer bounds or between source and destination
 * rectangles.
 */
package app.stitch;

import android.graphics.RectF;

public interface Layer {
   public int getDepth();
   public int getOrder();
   public void draw(GlCanvas canvas, int left, int top, int right, int bottom);
   public void draw(GlCanvas canvas, RectF src, RectF dst);
}
