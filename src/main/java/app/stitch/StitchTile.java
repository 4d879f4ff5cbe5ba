package app.stitch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * One animated tile of FlipTileRenderer: a front and a back face whose alpha and scale move from
 * their "from" to their "to" values over animDuration ms from animStart. State 0 is idle.
 */
final class StitchTile {
  int width;
  int height;
  int splitWidth;
  /**
   * 0 means idle; the face values are not being animated.
   */
  int state;
  long animStart;
  /**
   * Duration in milliseconds.
   */
  float animDuration = 1000f;
  Interpolator interpolator = new AccelerateDecelerateInterpolator();
  float backAlpha, backAlphaFrom, backAlphaTo;
  float backScale, backScaleFrom, backScaleTo;
  float frontAlpha, frontAlphaFrom, frontAlphaTo;
  float frontScale, frontScaleFrom, frontScaleTo;
  final Face front;
  final Face back;

  StitchTile(AutoStitch context) {
    // Two separate Face objects, so each face has its own texture, both starting with the empty
    // tile.
    front = new Face(context.getResources(), R.drawable.empty_tile);
    back = new Face(context.getResources(), R.drawable.empty_tile);
  }

  /** A tile picture drawn into bounds with alpha (0..255), using GL_OES_draw_texture. */
  static final class Face extends BitmapTexture {
    int alpha = 255;
    final Rect bounds = new Rect();
    private final Resources resources;
    private final int resId;

    Face(Resources resources, int resId) {
      this.resources = resources;
      this.resId = resId;
    }

    @Override
    protected Bitmap decodeBitmap() {
      return BitmapFactory.decodeResource(resources, resId);
    }

    @Override
    protected void freeBitmap(Bitmap bitmap) {
      // The bitmap must not be used after this call.
      bitmap.recycle();
    }

    void draw(GlCanvas canvas) {
      // Nothing is drawn when render returns false.
      if (!render(canvas)) {
        return;
      }
      GL11 gl = canvas.getGl();
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
      // With the default modulate texture mode, this scales the texture's opacity: 255 gives 1.0
      // and 128 gives about 0.5. bounds is in window coordinates, where y runs up from the bottom.
      gl.glColor4f(1f, 1f, 1f, alpha / 255f);
      ((GL11Ext) gl).glDrawTexiOES(bounds.left, bounds.top, 0, bounds.width(), bounds.height());
    }
  }
}
