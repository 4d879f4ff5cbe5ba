package app.stitch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decoding helpers for image files.
 */
public final class BitmapUtils {
  private BitmapUtils() {
  }

  /**
   * The largest power of two that, as inSampleSize, keeps the decoded image at least as big as
   * the requested size on both sides. options must hold the image's outWidth and outHeight. For
   * example 4000x3000 with 900x600 requested gives 4 (1000x750).
   */
  public static int calcInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
    final int width = options.outWidth;
    final int height = options.outHeight;
    int inSampleSize = 1;
    // A request below one pixel counts as one, so the loop always ends.
    while (((width / (inSampleSize * 2)) >= Math.max(1, reqWidth))
        && ((height / (inSampleSize * 2)) >= Math.max(1, reqHeight))) {
      inSampleSize *= 2;
    }
    return inSampleSize;
  }

  /** @return the clockwise rotation in degrees stored in the file's EXIF, 0 if none */
  public static int getOrientation(final String path) {
    // A missing or unreadable file gives 0 through the IOException below.
    try {
      switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        // Mirrored and transposed orientations count as no rotation.
        default:
          return 0;
      }
    } catch (final IOException e) {
      return 0;
    }
  }

  /**
   * Decodes the image file scaled down so its longer side is at most size pixels.
   *
   * @return null if the file can't be decoded
   */
  public static Bitmap getThumbnail(final String path, final int size) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass reads only the size and allocates no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    // A size of 0 or less means the file could not be read as an image.
    if ((options.outWidth <= 0) || (options.outHeight <= 0)) {
      return null;
    }
    final int longer = Math.max(options.outWidth, options.outHeight);
    // Each side's request keeps the aspect ratio. 3000x2000 with size 1000 asks for 1000x666,
    // giving inSampleSize 2.
    options.inSampleSize = calcInSampleSize(options, options.outWidth * size / longer,
        options.outHeight * size / longer);
    options.inJustDecodeBounds = false;
    final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    if (bitmap == null) {
      return null;
    }
    // inSampleSize is a power of two, so the decode can be up to about twice size. 3000x2000
    // decodes to 1500x1000, scale 0.667, giving 1000x667.
    final float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
    // Never enlarges: an image already within size is returned as decoded.
    if (scale >= 1) {
      return bitmap;
    }
    // max(1, ...) keeps a very thin image at least one pixel wide.
    return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
  }
}
