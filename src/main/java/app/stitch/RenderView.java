package app.stitch;

/**
 * The surface side of a RenderTarget: Content is what gets attached to a target and drawn on
 * each frame.
 */
public final class RenderView {
  /**
   * Not instantiable: this only holds the Content interface.
   */
  private RenderView() {
  }

  public interface Content {
    void draw(RenderCanvas canvas);
  }
}
