package app.stitch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** Photos for tests: textured pictures written as JPEGs where the media store finds them. */
public final class TestPhotos {
   private TestPhotos() {
   }

   /** A deterministic picture: random circles and rectangles of random colours over a gradient. */
   public static Bitmap scene(int w, int h, long seed) {
      // A fixed seed gives the same picture each run. Different seeds give pictures with nothing
      // in common, which the stitcher cannot align.
      final Random r = new Random(seed);
      final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(bmp);
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setShader(new LinearGradient(0, 0, w, h, Color.rgb(30, 60, 120),
            Color.rgb(220, 180, 90), Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, w, h, paint);
      paint.setShader(null);
      // At least 50 shapes, otherwise one per 400 pixels: 720 x 240 gives 432.
      final int shapes = Math.max(50, w * h / 400);
      for (int i = 0; i < shapes; i++) {
         paint.setColor(Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
         final float x = r.nextFloat() * w, y = r.nextFloat() * h;
         // Size runs from 2 to 2 plus a twelfth of the short side: 2 to 22 px at 240.
         final float s = 2 + r.nextFloat() * Math.min(w, h) / 12f;
         if (r.nextBoolean()) {
            canvas.drawCircle(x, y, s, paint);
         } else {
            canvas.drawRect(x, y, x + s * (0.5f + r.nextFloat()), y + s * (0.5f + r.nextFloat()), paint);
         }
      }
      return bmp;
   }

   /** Writes bmp as a JPEG to album/name under the external storage folder. */
   public static File putPhoto(String album, String name, Bitmap bmp) {
      // Missing folders are made, and an existing file of the same name is overwritten.
      final File file = new File(Environment.getExternalStorageDirectory(), album + "/" + name);
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
         bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      return file;
   }

   /** Registers the media-store stand-in for the "media" authority. */
   public static void registerMediaStore() {
      // Must be registered before photos are looked up by path.
      Robolectric.setupContentProvider(app.stitch.stub.MediaStoreProvider.class, "media");
   }
}
