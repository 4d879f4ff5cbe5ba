package app.stitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Thumbnails of saved panos. data is the path of a pano's thumbnail file, which is decoded near
 * the raw thumbnail size.
 */
public final class ThumbnailWorker extends ImageWorker {
  private final int rawWidth;
  private final int rawHeight;

  public ThumbnailWorker(final Activity a, final int rawWidth, final int rawHeight) {
    super(a);
    this.rawWidth = rawWidth;
    this.rawHeight = rawHeight;
  }

  /** @return null when the file is missing or can't be decoded, so the cell keeps its placeholder */
  @Override
  protected final Bitmap processBitmap(final Object data) {
    // A null data becomes the path "null", which is not a file, so the result is null.
    final String path = String.valueOf(data);
    if (!new File(path).isFile()) {
      return null;
    }
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bounds are read first, to choose the sample size before the real decode.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    // The sample size is chosen so the decoded bitmap stays near the raw thumbnail size.
    options.inSampleSize = BitmapUtils.calcInSampleSize(options, rawWidth, rawHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, options);
  }
}
