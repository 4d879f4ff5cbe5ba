package com.qualefen.autostitch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start of the app in its host here, Robolectric (not part of the test run):
 * <pre>mvn -B -q test -Dtest=StartApp -Dphotos=/path/to/folder [-Dscreenshot=out.png]</pre>
 * The JPEGs of the photos folder become the device's photos, one album per sub-folder (photos
 * directly in it form an album named after the folder). The media-store stand-in is registered
 * over them, the main activity is created through its lifecycle, and a PNG of its screen is
 * written; its path is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty or absent property copies nothing, and the app starts with no photos.
        final String photos = System.getProperty("photos", "");
        if (photos.length() > 0) {
            copyAlbums(new File(photos).getAbsoluteFile());
        }
        // Registered after the copy, with the photos already in place.
        Robolectric.setupContentProvider(app.stitch.stub.MediaStoreProvider.class, "media");

        final AutoStitchMain main = Robolectric.buildActivity(AutoStitchMain.class).setup().get();
        // Let the thumbnail loads finish and reach their cells, and their fade-ins end.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();

        final View screen = main.getWindow().getDecorView();
        // The size follows the qualifiers: 411 x 731 dp at xhdpi is twice that in pixels, 822 x
        // 1462.
        final Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the thumbnails' fade-in; the picture is taken once it is over.
        screen.draw(new Canvas(shot));
        // Half a second of looper time covers the fade; the second draw is the one saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.draw(new Canvas(shot));
        String out = System.getProperty("screenshot", "");
        // Relative paths resolve against the working directory. Without the property the PNG goes
        // to target/screenshot.png.
        final File png = new File(out.length() > 0 ? out : "target/screenshot.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    /** Copies the JPEGs of folder (and of each sub-folder) to an album folder of the same name. */
    private static void copyAlbums(File folder) throws IOException {
        // listFiles returns null when the path is not a readable folder, and that stops the run.
        final File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("No photos folder: " + folder);
        }
        // Albums sit directly under the storage root, named after the folder alone. Nested folders
        // are flattened, same-named folders share an album, and later copies overwrite files of
        // the same name.
        final File album = new File(Environment.getExternalStorageDirectory(), folder.getName());
        for (File f : files) {
            if (f.isDirectory()) {
                copyAlbums(f);
            } else if (f.getName().toLowerCase().matches(".*\\.jpe?g")) {
                album.mkdirs();
                Files.copy(f.toPath(), new File(album, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
