package app.stitch;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by key, in a memory LruCache and a DiskLruCache under the app's cache folder. The
 * memory half is ready at once; the disk half only after initDiskCache, which callers run off the
 * UI thread, and disk reads wait for it.
 */
public final class ImageCache {
  private static final String TAG = "ImageCache";
  /**
   * 10 MB on disk.
   */
  private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

  private final CacheParams params;
  private final LruCache<String, Bitmap> memoryCache;
  private DiskLruCache diskCache;
  private final Object diskCacheLock = new Object();
  /**
   * True until initDiskCache has run once; until then disk reads block.
   */
  private boolean diskCacheStarting = true;

  private ImageCache(final CacheParams params) {
    this.params = params;
    // maxSize and sizeOf are both in KB. A 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, which
    // counts as 3906.
    memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
      @Override
      protected int sizeOf(final String key, final Bitmap bitmap) {
        // In kilobytes, like memCacheSize; at least one so every entry counts.
        return Math.max(1, bitmap.getByteCount() / 1024);
      }
    };
  }

  /**
   * Returns the cache kept for params.uniqueName in a retained fragment of the given manager,
   * creating both the first time, so the cache outlives configuration changes.
   */
  public static ImageCache findOrCreateImageCache(final FragmentManager fragmentManager, final CacheParams params) {
    // One fragment per uniqueName, so caches with different names stay apart.
    final String tag = TAG + "_" + params.uniqueName;
    RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
    if (fragment == null) {
      fragment = new RetainFragment();
      // commitAllowingStateLoss does not throw if the activity's state is already saved.
      fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }
    // A fragment the system recreated holds no cache, since the cache is never saved, so one is
    // built again here.
    if (fragment.cache == null) {
      fragment.cache = new ImageCache(params);
    }
    return fragment.cache;
  }

  /** The bitmap kept in memory under the key, or null. */
  public Bitmap get(final String key) {
    // Memory only; never waits for the disk cache.
    return memoryCache.get(key);
  }

  /** Reads the key's bitmap from disk, waiting for initDiskCache; null if absent or no disk cache. */
  public Bitmap getBitmapFromDiskCache(final String key) {
    synchronized (diskCacheLock) {
      // wait() releases diskCacheLock while it blocks, so initDiskCache can take the lock.
      waitForDiskCache();
      if (diskCache == null) {
        return null;
      }
      DiskLruCache.Snapshot snapshot = null;
      try {
        snapshot = diskCache.get(hashKey(key));
        if (snapshot == null) {
          return null;
        }
        final InputStream in = snapshot.getInputStream(0);
        // Decodes to null if the stored bytes are not an image. The stream belongs to the
        // snapshot, so the snapshot is closed only after decoding.
        return BitmapFactory.decodeStream(in);
      } catch (final IOException e) {
        Log.e(TAG, "getBitmapFromDiskCache - " + e);
        return null;
      } finally {
        if (snapshot != null) {
          snapshot.close();
        }
      }
    }
  }

  /** Keeps the bitmap in memory, and on disk if the disk cache is open and lacks the key. */
  public void addBitmapToCache(final String key, final Bitmap bitmap) {
    if ((key == null) || (bitmap == null)) {
      return;
    }
    // Put in memory even before the disk cache is ready. This method never waits, so writes made
    // before initDiskCache are memory only.
    memoryCache.put(key, bitmap);
    synchronized (diskCacheLock) {
      if (diskCache == null) {
        return;
      }
      final String diskKey = hashKey(key);
      try {
        final DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);
        // An existing disk entry is kept: the first write of a key wins.
        if (snapshot != null) {
          snapshot.close();
          return;
        }
        final DiskLruCache.Editor editor = diskCache.edit(diskKey);
        // edit returns null while another edit of the same key is open; the write is then skipped.
        if (editor != null) {
          final OutputStream out = editor.newOutputStream(0);
          // JPEG drops alpha and is lossy, so a bitmap read back from disk can differ from the one
          // in memory.
          final boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          // The value stream is closed before commit or abort.
          out.close();
          if (written) {
            editor.commit();
          } else {
            editor.abort();
          }
        }
      } catch (final IOException e) {
        Log.e(TAG, "addBitmapToCache - " + e);
      }
    }
  }

  /** Opens the disk cache, unless it is open; disk reads wait until this has run. */
  public void initDiskCache() {
    synchronized (diskCacheLock) {
      if ((diskCache == null) || diskCache.isClosed()) {
        final File dir = params.diskCacheDir;
        // A failed mkdirs shows up as an IOException from open.
        dir.mkdirs();
        try {
          // App version 1 and one value per entry, which matches index 0 in getInputStream and
          // newOutputStream. DiskLruCache discards an existing cache whose version differs.
          diskCache = DiskLruCache.open(dir, 1, 1, DISK_CACHE_SIZE);
        } catch (final IOException e) {
          diskCache = null;
          Log.e(TAG, "initDiskCache - " + e);
        }
      }
      // Cleared even when open failed, so waiters wake, find no cache and return null.
      diskCacheStarting = false;
      // notifyAll wakes every waiting reader, not just one.
      diskCacheLock.notifyAll();
    }
  }

  /** Empties memory and disk, then opens an empty disk cache. */
  public void clearCaches() {
    memoryCache.evictAll();
    synchronized (diskCacheLock) {
      if ((diskCache != null) && !diskCache.isClosed()) {
        try {
          // delete closes the cache and removes its files.
          diskCache.delete();
        } catch (final IOException e) {
          Log.e(TAG, "clearCaches - " + e);
        }
      }
      // null makes initDiskCache open a fresh cache. Java monitors are reentrant, so calling it
      // while holding the lock is allowed.
      diskCache = null;
      initDiskCache();
    }
  }

  /** Writes the disk cache's journal out. */
  public void flush() {
    synchronized (diskCacheLock) {
      if (diskCache != null) {
        try {
          diskCache.flush();
        } catch (final IOException e) {
          Log.e(TAG, "flush - " + e);
        }
      }
    }
  }

  /** Closes the disk cache; the memory cache stays. A later initDiskCache opens it again. */
  public void close() {
    synchronized (diskCacheLock) {
      if ((diskCache != null) && !diskCache.isClosed()) {
        try {
          diskCache.close();
        } catch (final IOException e) {
          Log.e(TAG, "close - " + e);
        }
      }
      // diskCacheStarting stays false, so reads do not wait; they return null until initDiskCache
      // runs.
      diskCache = null;
    }
  }

  private void waitForDiskCache() {
    // A loop, not an if, because wait can return spuriously.
    while (diskCacheStarting) {
      try {
        diskCacheLock.wait();
      } catch (final InterruptedException e) {
        // A cancelled load gives up waiting and reads no disk.
        Thread.currentThread().interrupt();
        // Restoring the flag lets the caller see the interrupt.
        return;
      }
    }
  }

  /** DiskLruCache keys allow only [a-z0-9_-], so keys are stored as their MD5 in hex. */
  private static String hashKey(final String key) {
    try {
      // The MD5 of a key is 32 lowercase hex characters, all allowed by DiskLruCache.
      final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
      final StringBuilder sb = new StringBuilder();
      for (final byte b : digest) {
        // & 0xff and %02x give exactly two characters per byte, with no sign and no dropped
        // leading zero.
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (final NoSuchAlgorithmException e) {
      // Clearing the sign bit leaves digits only, still a legal key, though different keys collide
      // more easily.
      return String.valueOf(key.hashCode() & 0x7fffffff);
    } catch (final IOException e) {
      return String.valueOf(key.hashCode() & 0x7fffffff);
    }
  }

  /**
   * Where and how big: the disk cache folder is uniqueName under the app's cache folder; the
   * memory cache defaults to 5 MB, in kilobytes.
   */
  public static final class CacheParams {
    final String uniqueName;
    final File diskCacheDir;
    /**
     * 5 * 1024 KB is 5 MB.
     */
    int memCacheSize = 5 * 1024;

    public CacheParams(final Context context, final String uniqueName) {
      this.uniqueName = uniqueName;
      // The system may delete files under getCacheDir when space runs low.
      diskCacheDir = new File(context.getCacheDir(), uniqueName);
    }

    /**
     * Sizes the memory cache as a fraction of the app's maximum memory.
     */
    public void setMemCacheSizePercent(final float percent) {
      // percent is a fraction: 0.25 with a 256 MB maximum gives 65536 KB.
      memCacheSize = Math.round((percent * Runtime.getRuntime().maxMemory()) / 1024);
    }
  }

  /** A headless fragment kept across configuration changes, holding one cache. */
  public static final class RetainFragment extends Fragment {
    ImageCache cache;

    /**
     * The system recreates fragments through a public no-argument constructor.
     */
    public RetainFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps this instance, and so its cache, across configuration changes.
      setRetainInstance(true);
    }
  }
}
