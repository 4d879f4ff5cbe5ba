package app.stitch;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves, deletes, copies and geotags the app's image files. One shared instance, {@link #store}.
 */
public final class ImageUtils {
  public static final ImageUtils store = new ImageUtils();

  private ImageUtils() {
  }

  /**
   * Writes the bitmap as a JPEG, replacing any file at the path.
   *
   * @return false if it could not be written
   */
  public boolean save(final String path, final Bitmap bitmap) {
    final File file = new File(path);
    final File parent = file.getParentFile();
    // A bare file name has no parent. A failed mkdirs shows up as FileNotFoundException when the
    // file is opened.
    if (parent != null) {
      parent.mkdirs();
    }
    OutputStream out = null;
    try {
      // Truncates any existing file.
      out = new FileOutputStream(file);
      return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (final IOException e) {
      Log.e("ImageUtils", "can't save " + path + ": " + e);
      return false;
    } finally {
      close(out);
    }
  }

  /** @return true if the file was there and is now gone */
  public boolean delete(final String path) {
    // False also when the file is missing, and for a non-empty directory.
    return (path != null) && new File(path).delete();
  }

  /**
   * Writes the location into the JPEG's EXIF GPS tags.
   *
   * @return false if the file could not be rewritten
   */
  public boolean setLocation(final String path, final Location location) {
    try {
      final ExifInterface exif = new ExifInterface(path);
      final double lat = location.getLatitude();
      final double lon = location.getLongitude();
      // EXIF keeps the magnitude; the hemisphere goes in the REF tags, so toRational uses the
      // absolute value.
      exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(lat));
      exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (lat < 0) ? "S" : "N");
      exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(lon));
      exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (lon < 0) ? "W" : "E");
      // saveAttributes rewrites the file.
      exif.saveAttributes();
      return true;
    } catch (final IOException e) {
      Log.e("ImageUtils", "can't geotag " + path + ": " + e);
      return false;
    }
  }

  /** @return the location in the file's EXIF GPS tags, or null if it has none or can't be read */
  public Location getLocation(final String path) {
    try {
      final float[] latLong = new float[2];
      // getLatLong gives floats, so the location is less precise than Location's doubles.
      if (!new ExifInterface(path).getLatLong(latLong)) {
        return null;
      }
      final Location location = new Location("exif");
      location.setLatitude(latLong[0]);
      location.setLongitude(latLong[1]);
      return location;
    } catch (final IOException e) {
      return null;
    }
  }

  /** Copies the file's bytes over the destination; throws if either side fails. */
  public void copyFile(final File source, final File destination) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(source);
      out = new FileOutputStream(destination);
      final byte[] buffer = new byte[64 * 1024];
      int n;
      // read returns -1 at end of file, which ends the loop.
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
    } finally {
      // Both streams are closed even if the copy throws. Errors from close are only logged.
      close(in);
      close(out);
    }
  }

  /** Degrees as EXIF degrees/minutes/seconds rationals, e.g. 48.5 gives "48/1,30/1,0/1000". */
  private static String toRational(final double degrees) {
    double value = Math.abs(degrees);
    final int d = (int) value;
    value = (value - d) * 60;
    final int m = (int) value;
    // Seconds are kept in thousandths: 12.3456 gives d 12, m 20 and s 44160, as
    // "12/1,20/1,44160/1000".
    final long s = Math.round((value - m) * 60 * 1000);
    return d + "/1," + m + "/1," + s + "/1000";
  }

  private static void close(final java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (final IOException e) {
        Log.e("ImageUtils", e.toString());
      }
    }
  }
}
