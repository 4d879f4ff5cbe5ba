package app.stitch;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Binds bitmaps to ImageViews off the UI thread. A view shows an AsyncDrawable placeholder that
 * names its current task, and only that task may replace it with a result.
 */
public abstract class ImageWorker
{
  /**
   * Loads the bitmap for the given data and displays it in the given ImageView.
   * If the image is cached in memory, then it is displayed immediately.
   */
  public final void loadImage(Serializable data, ImageView imageView)
  {
    // A null key never loads anything and leaves the view as it was.
    if (data == null)
      return;
    
    Bitmap bitmap = null;

    // The memory lookup uses String.valueOf(data), the same key the task stores under, so equal
    // keys must render to equal strings.
    if (imageCache != null)
      bitmap = imageCache.get(String.valueOf(data));

    if (bitmap != null)
    {
      imageView.setImageBitmap(bitmap);
      return;
    }
    
    // Stays true unless the view already has a live task for equal data, which is then left to
    // finish.
    boolean cancel = true;
    
    if (imageView != null)
    {
      BitmapWorkerTask task = null;
      Drawable img = imageView.getDrawable();
      
      if (img instanceof AsyncDrawable)
        task = ((AsyncDrawable)img).workerReference.get();
      
      if (task != null)
      {
        // task.data is set only once the task starts running, so a queued task still reads null
        // here and is replaced by a fresh one.
        Object d = task.data;
        if (d != null && d.equals(data))
          cancel = false;
        else
        {
         // The flag is read at each stage of the background load and again in showBitmap, so a
         // task already past processBitmap still drops its result.
         task.cancelled.set(true);
         task.future.cancel(true);
        }
      }
    }
    
    if (cancel)
    {
      BitmapWorkerTask task = new BitmapWorkerTask(imageView);
      // The drawable holds the task weakly and the task holds the view weakly, so neither keeps
      // the other alive.
      final AsyncDrawable asyncDrawable =
        new AsyncDrawable(resources, loadingBitmap, task);
      
      imageView.setImageDrawable(asyncDrawable);

      task.executeOnExecutor(BackgroundImageTask.executor, data);
    }
  }
  
  /**
   * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap
   * caching.
   * @param fragmentManager
   * @param cacheParams The cache parameters to use for the image cache.
   */
  public final void initImageCache(FragmentManager fragmentManager,
      ImageCache.CacheParams cacheParams)
  {
    this.cacheParams = cacheParams;
    imageCache = ImageCache.findOrCreateImageCache(fragmentManager, this.cacheParams);
    
    // Disk cache setup is queued on serialExecutor rather than run here, on the same executor as
    // the clear, flush and close operations.
    CacheOperationTask task = new CacheOperationTask();
    task.executeOnExecutor(BackgroundImageTask.serialExecutor, 1 /*op = init*/);
  }
  
  /**
   * If set to true, the image will fade-in once it has been loaded by the background thread.
   */
  public boolean fadeIn = true;

  /**
   * Placeholder bitmap that shows while the background thread is running.
   */
  public Bitmap loadingBitmap;

  /**
   * If set to true, any active background work will be allowed to complete, but no new work will
   * be initiated.
   */
  public final void setPauseWork(boolean pauseWork)
  {
    synchronized (pauseWorkLock)
    {
      // Written under the lock so a task cannot test the flag and then miss the wake-up. notifyAll
      // on resume releases every task in the pause wait.
      this.pauseWork = pauseWork;
      if (!this.pauseWork)
        pauseWorkLock.notifyAll();
    }
  }

  /**
   * Clears the memory and disk caches.
   */
  public final void clearCache()
  {
    CacheOperationTask task = new CacheOperationTask();
    task.executeOnExecutor(BackgroundImageTask.serialExecutor, 0 /*op = clear*/);
  }

  /**
   * Flushes the disk cache.
   */
  public final void flushCache()
  {
    CacheOperationTask task = new CacheOperationTask();
    task.executeOnExecutor(BackgroundImageTask.serialExecutor, 2 /*op = flush*/);
  }

  /**
   * Closes the open disk cache and drops the image cache.
   */
  public final void closeCache()
  {
    CacheOperationTask task = new CacheOperationTask();
    task.executeOnExecutor(BackgroundImageTask.serialExecutor, 3 /*op = close*/);
  }

  /**
   * Task that loads the bitmap in the background and binds it to the ImageView.
   */
  final class BitmapWorkerTask extends BackgroundImageTask
  {
    private Object data;
    private final WeakReference<ImageView> imageViewReference;
    private ImageWorker imageWorker;

    public BitmapWorkerTask(ImageView imageView)
    {
      imageWorker = ImageWorker.this;
      imageViewReference = new WeakReference<ImageView>(imageView);
    }


    /**
     * Background processing.
     */
    private Bitmap loadBitmapInBackground(Object... params)
    {
      // Recorded here, on the worker thread, not in the constructor; loadImage compares against
      // it.
      data = params[0];
      String dataString = String.valueOf(data);
      Bitmap bitmap = null;

      // Wait here if work is paused and the task is not cancelled
      synchronized (pauseWorkLock)
      {
        // Rechecked after every wake-up, including interrupts, which are swallowed. A cancelled
        // task leaves the wait even while work stays paused.
        while (pauseWork && !cancelled.get())
        {
          try
          {
            pauseWorkLock.wait();
          }
          catch (InterruptedException ex) {}
        }
      }

      // If the image cache is available and this task has not been cancelled by another
      // thread and the ImageView that was originally bound to this task is still bound back
      // to this task and our "exit early" flag is not set then try and fetch the bitmap from
      // the cache
      if (imageCache != null && !cancelled.get() && getAttachedImageView() != null
              && !exitTasksEarly)
      {
        bitmap = imageCache.getBitmapFromDiskCache(dataString);
      }

      // If the bitmap was not found in the cache and this task has not been cancelled by
      // another thread and the ImageView that was originally bound to this task is still
      // bound back to this task and our "exit early" flag is not set, then call the main
      // process method (as implemented by a subclass)
      if (bitmap == null && !cancelled.get() && getAttachedImageView() != null
              && !exitTasksEarly)
      {
        bitmap = processBitmap(params[0]);
      }

      // If the bitmap was processed and the image cache is available, then add the processed
      // bitmap to the cache for future use. The cancelled flag is not checked here.
      if (bitmap != null && imageCache != null)
        imageCache.addBitmapToCache(dataString, bitmap);

      return bitmap;
    }

    /**
     * Once the image is processed, associates it to the imageView
     */
    @Override
    protected final void showBitmap(Object obj)
    {
      Bitmap value = (Bitmap)obj;
      
      // if cancel was called on this task or the "exit early" flag is set then we're done
      if (cancelled.get() || imageWorker.exitTasksEarly)
        value = null;

      // Null once the view has been rebound to another task or already shows a finished image, so
      // a stale result is never drawn.
      final ImageView imageView = getAttachedImageView();
      if (value != null && imageView != null)
      {      
        if (imageWorker.fadeIn)
        {
          // Fades from a transparent layer to the bitmap over 200 ms.
          final TransitionDrawable td =
              new TransitionDrawable(new Drawable[] {
                  new ColorDrawable(Color.TRANSPARENT),
                  new BitmapDrawable(imageWorker.resources, value)
          });

          imageView.setImageDrawable(td);
          td.startTransition(200);
        }
        else
          imageView.setImageBitmap(value);
      }
    }

    @Override
    protected final void onPostExecute(Object value)
    {
      super.onPostExecute(value);
      // Wakes paused tasks so they recheck their flags, since loadImage sets cancelled without
      // notifying.
      synchronized (imageWorker.pauseWorkLock)
      {
        imageWorker.pauseWorkLock.notifyAll();
      }
    }
    
    /**
     * Returns the view only while its drawable is an AsyncDrawable whose task is this one.
     */
    private ImageView getAttachedImageView()
    {
      final ImageView imageView = imageViewReference.get();
      
      if (imageView != null)
      {
        Drawable img = imageView.getDrawable();
        final BitmapWorkerTask bitmapWorkerTask =
            img instanceof AsyncDrawable ? ((AsyncDrawable)img).workerReference.get() : null;
          
        // Identity check: another task for the same view does not count, even with equal data.
        if (this == bitmapWorkerTask)
          return imageView;
      }
      return null;
    }
    
    @Override
    protected final Object doInBackground(Object... params)
    {
      return loadBitmapInBackground(params);
    }

  }

  /**
   * A custom Drawable that will be attached to the imageView while the work is in progress.
   * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
   * required, and makes sure that only the last started worker task can bind its result.
   */
  static final class AsyncDrawable extends BitmapDrawable
  {
    /**
     * Weak, so a dropped task can be collected while the placeholder still shows; get() then
     * returns null and loadImage starts a new task.
     */
    final WeakReference<BitmapWorkerTask> workerReference;

    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
    {
      super(res, bitmap);
      workerReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    }       
  }

  public final class CacheOperationTask extends BackgroundImageTask
  {
    private ImageWorker imageWorker;
    
    protected CacheOperationTask()
    {
      imageWorker = ImageWorker.this;
    }
    
    private Void runOperation(Object... params)
    {
      // Op codes: 0 clear, 1 init, 2 flush, 3 close. Any other value does nothing. Each case
      // checks imageCache because a close may already have dropped it.
      switch ((Integer)params[0])
      {
        case 1: // init
          if (imageWorker.imageCache != null)
            imageWorker.imageCache.initDiskCache();
          break;
        case 0: // clear
          if (imageWorker.imageCache != null)
            imageWorker.imageCache.clearCaches();
          break;
        case 2: // flush
          if (imageWorker.imageCache != null)
            imageWorker.imageCache.flush();
          break;
        case 3: // close
          if (imageWorker.imageCache != null)
          {
            imageWorker.imageCache.close();
            // After this, loads skip both caches until initImageCache runs again.
            imageWorker.imageCache = null;
          }
          break;
      }
      
      return null;
    }      
      
    @Override
    protected final Object doInBackground(Object... params)
    {
      return runOperation(params);
    }
  }

  private ImageCache.CacheParams cacheParams;
  ImageCache imageCache;

  public Resources resources;
  
  /**
   * Read at each stage of a load and in showBitmap. While set, running tasks stop early and
   * discard their results.
   */
  public boolean exitTasksEarly = false;
  protected boolean pauseWork = false;
  final Object pauseWorkLock = new Object();

  /**
   * The main process method, which will be called by the BitmapWorkerTask in the background
   * thread for processing.
   * @param data The data to load the bitmap, in whatever form it is passed to the BitmapWorkerTask
   * @return The processed bitmap
   */
  protected abstract Bitmap processBitmap(Object data);
  
  protected ImageWorker(Activity a)
  {
    // These resources give the placeholder and the faded-in bitmap their display density.
    resources = a.getResources();
  }
}
