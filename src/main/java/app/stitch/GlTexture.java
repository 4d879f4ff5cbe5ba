package app.stitch;

/**
 * A texture on a GlCanvas. Its size is -1 until known; the texture's own size is the next power of
 * two of each side. State 1 means uploaded to the canvas it is attached to, -1 a failed load.
 */
abstract class GlTexture {
  protected int width = -1;
  protected int height = -1;
  private int textureWidth;
  private int textureHeight;
  protected int state;
  protected int textureId;
  protected GlCanvas attachedCanvas;

  protected GlTexture(GlCanvas canvas, int id, int state) {
    attachedCanvas = canvas;
    textureId = id;
    this.state = state;
  }

  public boolean isAttached() {
    return state == 1;
  }

  /**
   * The texture sizes follow the new size. A size of -1 gives a texture size of -1.
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    textureWidth = nextPowerOf2(width);
    textureHeight = nextPowerOf2(height);
  }

  private static int nextPowerOf2(int n) {
    // 300 gives 512, 257 gives 512, and 256 stays 256. 0, 1 and negative values are returned
    // unchanged.
    return n <= 1 ? n : Integer.highestOneBit(n - 1) << 1;
  }

  public int getTextureWidth() {
    return textureWidth;
  }

  public int getTextureHeight() {
    return textureHeight;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public boolean isEnabled() {
    return true;
  }

  /** Makes the texture ready on the canvas; returns whether it can be drawn. */
  protected abstract boolean render(RenderCanvas canvas);

  /** The GL context was lost: the texture must be uploaded again. */
  public void onReset() {
    // 0 means neither uploaded nor failed.
    state = 0;
    attachedCanvas = null;
  }
}
