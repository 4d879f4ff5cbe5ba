/*
 * A stand-in for the device's media provider (the MediaStore behind the "media" authority), which
 * is not here. It serves the JPEG files under the external storage folder, one album (bucket) per
 * folder, scanned afresh at each query. The rows go into an in-memory SQLite table, so the callers'
 * own projection, selection and sort strings run as given. Opening an image with a requested size
 * (ContentResolver.loadThumbnail, MediaStore.Images.Thumbnails.getThumbnail) gives a thumbnail of
 * it; opening it plainly gives the file.
 */
package app.stitch.stub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
   private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
         + " bucket_display_name TEXT, date_added INTEGER, orientation INTEGER";

   @Override
   public boolean onCreate() {
      return true;
   }

   /** The media id of a file: stable for its path, like a row id that survives rescans. */
   static int idOf(File f) {
      return f.getAbsolutePath().hashCode() & 0x7fffffff;
   }

   /** The JPEGs under dir and its folders, skipping folders marked with .nomedia. */
   private static void scan(File dir, ArrayList<File> out) {
      final File[] files = dir.listFiles();
      if (files == null || new File(dir, ".nomedia").exists()) {
         return;
      }
      for (File f : files) {
         final String name = f.getName().toLowerCase(Locale.ROOT);
         if (f.isDirectory()) {
            scan(f, out);
         } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            out.add(f);
         }
      }
   }

   private static ArrayList<File> images() {
      final ArrayList<File> out = new ArrayList<File>();
      scan(Environment.getExternalStorageDirectory(), out);
      return out;
   }

   /** Images only: content://media/external/images/media[/id]. */
   private static boolean isImages(Uri uri) {
      return uri.getPath() != null && uri.getPath().startsWith("/external/images/media");
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
         String sortOrder) {
      // Only image URIs get rows here; any other gives null, where the device's provider also
      // answers for audio, video and files.
      if (!isImages(uri)) {
         return null;
      }
      final SQLiteDatabase db = SQLiteDatabase.create(null);
      try {
         db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
         for (File f : images()) {
            db.insert("images", null, row(f));
         }
         String where = selection;
         if (uri.getPathSegments().size() > 3) {
            final String byId = "_id = " + Long.parseLong(uri.getLastPathSegment());
            where = selection == null ? byId : "(" + selection + ") AND " + byId;
         }
         final Cursor c = db.query("images", projection, where, selectionArgs, null, null,
               sortOrder);
         // Copied out, so the database can be closed now.
         final MatrixCursor copy = new MatrixCursor(c.getColumnNames(), c.getCount());
         while (c.moveToNext()) {
            final Object[] values = new Object[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
               values[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                     : c.getString(i);
            }
            copy.addRow(values);
         }
         c.close();
         return copy;
      } finally {
         db.close();
      }
   }

   private static ContentValues row(File f) {
      final ContentValues v = new ContentValues();
      final File dir = f.getParentFile();
      v.put("_id", idOf(f));
      v.put("_data", f.getAbsolutePath());
      // As the device does: the hash of the lower-cased folder path.
      v.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
      v.put("bucket_display_name", dir.getName());
      v.put("date_added", f.lastModified() / 1000);
      v.put("orientation", orientation(f));
      return v;
   }

   private static int orientation(File f) {
      try {
         switch (new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
         }
      } catch (IOException e) {
         return 0;
      }
   }

   private static File fileOf(Uri uri) throws FileNotFoundException {
      if (isImages(uri) && uri.getPathSegments().size() > 3) {
         final long id = Long.parseLong(uri.getLastPathSegment());
         for (File f : images()) {
            if (idOf(f) == id) {
               return f;
            }
         }
      }
      throw new FileNotFoundException("No image at " + uri);
   }

   @Override
   public String getType(Uri uri) {
      return isImages(uri) ? "image/jpeg" : null;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
   }

   /**
    * With a size (ContentResolver.EXTRA_SIZE, as loadThumbnail asks) this is a JPEG thumbnail
    * fitting that box, the image as stored (not turned by its orientation).
    */
   @Override
   public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
         throws FileNotFoundException {
      final Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
      if (size == null) {
         return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
      }
      final File file = fileOf(uri);
      final BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), o);
      o.inSampleSize = 1;
      while (o.outWidth / (o.inSampleSize * 2) >= size.x
            && o.outHeight / (o.inSampleSize * 2) >= size.y) {
         o.inSampleSize *= 2;
      }
      o.inJustDecodeBounds = false;
      Bitmap thumb = BitmapFactory.decodeFile(file.getPath(), o);
      if (thumb == null) {
         throw new FileNotFoundException("Cannot decode " + file);
      }
      final float scale = Math.min(1f, Math.min((float) size.x / thumb.getWidth(),
            (float) size.y / thumb.getHeight()));
      if (scale < 1f) {
         thumb = Bitmap.createScaledBitmap(thumb, Math.max(1, Math.round(thumb.getWidth() * scale)),
               Math.max(1, Math.round(thumb.getHeight() * scale)), true);
      }
      try {
         final File tmp = File.createTempFile("thumb", ".jpg", getContext().getCacheDir());
         try (FileOutputStream out = new FileOutputStream(tmp)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
         }
         final ParcelFileDescriptor pfd =
               ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
         tmp.delete();
         return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
      } catch (IOException e) {
         throw new FileNotFoundException(e.toString());
      }
   }

   /**
    * Nothing is ever written: insert gives null and update and delete give 0, where the device's
    * provider adds, changes and removes rows.
    */
   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }
}
