/*
 * Produces square thumbnails for media-store image IDs as the ImageWorker's background processing
 * step. The ID is parsed from the request data, the system mini thumbnail is fetched, scaled down
 * toward the requested size, and rotated by the image's stored orientation.
 */
package app.stitch;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

import com.qualefen.autostitch.AutoStitch;

public final class MediaThumbnailWorker extends ImageWorker
{
  private int thumbWidth;
  private int thumbHeight;
  
  public MediaThumbnailWorker(Activity a, int width)
  {
    super(a);
    
    thumbWidth = width;
    thumbHeight = width;
  }
  
  @Override
  protected final Bitmap processBitmap(Object data)
  {
    // Data must be a decimal media ID string, otherwise parseInt throws NumberFormatException.
    return createThumbnail(Integer.parseInt(String.valueOf(data)), thumbWidth, thumbHeight); 
  }
  
  private static Bitmap createThumbnail(int mediaID, int suggestedWidth, int suggestedHeight)
  {
    ContentResolver cr = AutoStitch.getInstance().getContentResolver();
    Bitmap sourceImage = MediaStore.Images.Thumbnails.getThumbnail(cr, mediaID,
        MediaStore.Images.Thumbnails.MINI_KIND, null);
    
    if (sourceImage == null)
      return null;
    
    int sourceWidth = sourceImage.getWidth();
    int sourceHeight = sourceImage.getHeight();
    
    Matrix matrix = new Matrix();
    // The larger ratio makes the shorter side reach its target, and the min with 1 means the image
    // is never upscaled; e.g. a 512x384 source with target 128 gives ratios 0.25 and 0.333, so
    // zoom is 0.333 (about 170x128).
    float requiredRatio = Math.max((float)suggestedWidth / sourceWidth, (float)suggestedHeight / sourceHeight);
    float zoom = Math.min(1.0f, requiredRatio);
    matrix.postScale(zoom, zoom);
    
    String selection = "_id = " + mediaID;
    String[] projection = { MediaStore.Images.Media.ORIENTATION };
    Cursor cursor = AutoStitch.getInstance().getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
       
    // Stays -1 when no row matches, so no rotation is applied.
    int orientation = -1;
    if (cursor.moveToFirst())
      orientation = cursor.getInt(0);
    cursor.close();
    
    if (orientation > 0)
      matrix.postRotate(orientation);
    
    Bitmap rotatedBitmap;
    try
    {
      rotatedBitmap = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrix, true);     
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.e("getThumbnailFromMediaID", e.toString());
      // A failed bitmap creation yields null, which ImageWorker neither caches nor displays.
      rotatedBitmap = null;
    }
    
    return rotatedBitmap;
  }
}
