/*
 * Turns a bitmap that a subclass decodes on demand into an OpenGL ES 1.x texture, and hands the
 * bitmap back to the subclass as soon as its pixels are on the GPU. ensureBitmap decodes the
 * bitmap and learns the size on first use. upload generates and configures the texture on its
 * first call, padding the bitmap out to the texture size with pooled one-pixel strips. After
 * recycle, upload sends fresh pixels into the same texture. render drives upload and reports
 * readiness. The strip cache, lookup key, id array and crop array are static, so every instance
 * shares them with no locking.
 */
package app.stitch;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

abstract class BitmapTexture extends GlTexture {

  /**
   * Padding strips keyed by orientation, config and length, created once and reused by all
   * instances; nothing in this class removes entries.
   */
  private static HashMap<BitmapKey, Bitmap> bitmapCache = new HashMap<BitmapKey, Bitmap>();
  /**
   * Reused for every lookup so a cache hit allocates nothing; it is copied before being stored,
   * because changing a key already in the map would break the map.
   */
  private static BitmapKey lookupKey = new BitmapKey();
  private Bitmap bitmap;
  private static int[] textureIds = new int[1];
  /**
   * Scratch crop rectangle passed to GL, rewritten by each first upload.
   */
  private static float[] cropRect = new float[4];

  /**
   * Set false by recycle, which makes the next upload resend pixels into the existing texture
   * instead of creating a new one.
   */
  private boolean loaded = true;
  private boolean released = false;
  private boolean enabled = true;
  private boolean autoRecycle = false;

  protected BitmapTexture(boolean autoFree) {
    super(null, 0, 0);
  }

  protected BitmapTexture() {
    this(false);
  }

  /**
   * Get a bitmap for padding the texture. A pooled bitmap of a certain size will be reused.
   */
  private static Bitmap getPooledBitmap(boolean vertical, Bitmap.Config config, int size) {
    // Example: a vertical strip with ARGB_8888 and size 256 is created once as a 1x256 bitmap, and
    // each later request with the same three values returns that same bitmap.
    BitmapKey k = lookupKey;
    k.vertical = vertical;
    k.config = config;
    k.size = size;
    Bitmap r = bitmapCache.get(k);
    if (r == null) {
      // A vertical key gives a 1-pixel-wide column of the given height. Otherwise it gives a
      // 1-pixel-high row of the given width.
      if (vertical)
        r = Bitmap.createBitmap(1, size, config);
      else
        r = Bitmap.createBitmap(size, 1, config);
      bitmapCache.put(k.copy(), r);
    }
    return r;
  }

  /**
   * Returns the held bitmap or asks the subclass for a new one, which may be null.
   */
  private Bitmap ensureBitmap() {
    if (bitmap == null) {
      bitmap = decodeBitmap();
      // A width of -1 means the size is not known yet, so the first decode sets it from the
      // bitmap. A failed decode leaves it null for upload to record.
      if (bitmap != null && width == -1)
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }
    return bitmap;
  }

  @Override
  public int getWidth() {
    // Asking for the size can force a decode, and the decoded bitmap is kept until upload, recycle
    // or onReset frees it.
    if (width == -1)
      ensureBitmap();
    return width;
  }

  @Override
  public int getHeight() {
    // Tests width, not height, because setSize and recycle always change the two together.
    if (width == -1)
      ensureBitmap();
    return height;
  }

  /**
   * Resetting the size to -1 makes the next decode set it again. The texture id is kept, so an
   * attached texture takes the resend path on its next upload.
   */
  protected final void recycle() {
    if (bitmap != null) {
      Checks.assertTrue(bitmap != null);
      freeBitmap(bitmap);
      bitmap = null;
    }
    loaded = false;
    width = -1;
    height = -1;
  }

  public boolean isReady() {
    return isAttached() && loaded;
  }

  public void upload(GlCanvas canvas) {
    if (!isAttached()) {
      GL11 gl = canvas.getGl();
      Bitmap b = ensureBitmap();
      // The decode failed, so the state is marked -1 and no texture id has been generated yet.
      if (b == null) {
        state = -1;
        throw new RuntimeException("Texture load fail, no bitmap");
      }

      try {
        int bWidth = b.getWidth(), bHeight = b.getHeight();
        int tWidth = getTextureWidth(), tHeight = getTextureHeight();
        Checks.assertTrue(bWidth <= tWidth && bHeight <= tHeight);
        // Uses the GL_OES_draw_texture extension
        cropRect[0] = 0;
        cropRect[1] = bHeight;
        cropRect[2] = bWidth;
        cropRect[3] = -bHeight;
        GlIdAllocator.genTextures(1, textureIds);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
        gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        // Linear filtering samples texels next to the edge of the bitmap, which is why the padding
        // below fills the texels just beyond it.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        if (bWidth == tWidth && bHeight == tHeight) {
          GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, b, 0);
        } else {
          // Draw extra pixels to fill the whole texture size
          int internalFormat = GLUtils.getInternalFormat(b);
          int type = GLUtils.getType(b);

          Bitmap.Config config = b.getConfig();
          // Allocates the full texture with no data, then copies the bitmap into its top-left
          // corner.
          gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, tWidth, tHeight, 0, internalFormat, type, null);
          GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, b, internalFormat, type);
          // Only one column and one row are filled. For example, a 100x60 bitmap in a 128x64
          // texture gets a 1x64 strip at x=100 and a 128x1 strip at y=60.
          if (bWidth < tWidth) {
            Bitmap rightSide = getPooledBitmap(true, config, tHeight);
            GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, bWidth, 0, rightSide, internalFormat, type);
          }
          if (bHeight < tHeight) {
            Bitmap bottomSide = getPooledBitmap(false, config, tWidth);
            GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, bHeight, bottomSide, internalFormat, type);
          }
        }
      } finally {

        Checks.assertTrue(bitmap != null);
        freeBitmap(bitmap);
        bitmap = null;
      }
      attachedCanvas = canvas;
      textureId = textureIds[0];
      state = 1;
      loaded = true;
      return;
    }

    // Resend path: the new pixels are written over the existing storage at the origin, with no new
    // id and no parameter changes.
    if (!loaded) {
      Bitmap b = ensureBitmap();
      int internalFormat = GLUtils.getInternalFormat(b);
      int type = GLUtils.getType(b);

      canvas.getGl().glBindTexture(GL11.GL_TEXTURE_2D, textureId);
      GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, b, internalFormat, type);

      Checks.assertTrue(bitmap != null);
      freeBitmap(bitmap);
      bitmap = null;

      loaded = true;
    }
  }

  /**
   * Callback for subclasses
   */

  protected abstract Bitmap decodeBitmap();

  /**
   * Subclass releases a bitmap it decoded. This runs once for each decode: after upload, in
   * recycle, or in onReset.
   */
  protected abstract void freeBitmap(Bitmap bitmap);

  public static void warmUp() {
  }

  public static boolean isSupported() {
    return false;
  }

  @Override
  protected final boolean render(RenderCanvas canvas) {
    // An exception from upload passes out of render. Otherwise render returns whether the pixels
    // are now current on the GPU.
    upload((GlCanvas) canvas);
    return isReady();
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void onReset() {
    super.onReset();
    // A bitmap that was decoded but never uploaded is handed back here.
    if (bitmap != null) {
      Checks.assertTrue(bitmap != null);
      freeBitmap(bitmap);
      bitmap = null;
    }
  }

  static final class BitmapKey implements Cloneable {
    public int size;
    public Bitmap.Config config;
    public boolean vertical;

    private BitmapKey() {
    }

    @Override
    public final int hashCode() {
      // Negating for horizontal keys lets the two orientations with the same config and size hash
      // apart. config must be set before hashing.
      int r = config.hashCode() ^ size;
      if (vertical) return r;
      else return -r;
    }

    @Override
    public final boolean equals(Object obj) {
      if (!(obj instanceof BitmapKey)) return false;
      BitmapKey k = (BitmapKey) obj;
      // config is compared by identity, which works because Bitmap.Config is an enum.
      return vertical == k.vertical && config == k.config && size == k.size;
    }

    /**
     * Fields are primitives and an enum reference, so the shallow clone is independent of the
     * shared key. The AssertionError cannot occur because the class implements Cloneable.
     */
    public final BitmapKey copy() {
      try {
        return (BitmapKey) super.clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }

    @Override
    public final Object clone() {
      return copy();
    }
  }
}
