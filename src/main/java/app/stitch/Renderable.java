/*
 * Declares something that draws a tile rectangle onto a GL canvas and can be disabled.
 */
package app.stitch;

public interface Renderable {
  void drawTile(GlCanvas canvas, int x, int y, int width, int height);

  boolean isEnabled();
}
