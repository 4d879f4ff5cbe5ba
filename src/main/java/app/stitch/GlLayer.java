package app.stitch;

/**
 * A layer drawn on a GlCanvas. renderTarget, when set, is asked for more frames while the layer
 * animates.
 */
public abstract class GlLayer {
  protected RenderTarget renderTarget;

  /** Called with the layer's new bounds; changed is false when they are the same as before. */
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
  }

  /**
   * Does nothing unless overridden.
   */
  protected void draw(GlCanvas canvas) {
  }
}
