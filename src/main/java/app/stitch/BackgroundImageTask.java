package app.stitch;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task run off the UI thread: doInBackground runs on an executor's thread, then onPostExecute
 * runs on the main thread with its result and shows it through showBitmap unless the task was
 * cancelled. A task runs once.
 */
public abstract class BackgroundImageTask {
  /**
   * Between 2 and 4 threads: 8 cores give 4, 1 core gives 2.
   */
  private static final int THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

  /** Runs tasks in parallel. Idle threads end after a second. */
  public static final Executor executor = newExecutor(THREADS, "BackgroundImageTask");

  /** Runs tasks one at a time, in the order they were given. */
  public static final Executor serialExecutor = newExecutor(1, "BackgroundImageTask-serial");

  /** Set once the task's thread picks it up. */
  final AtomicBoolean started = new AtomicBoolean();

  /** Once set, the result is no longer shown. */
  final AtomicBoolean cancelled = new AtomicBoolean();

  private final ImageTaskWorker worker = new ImageTaskWorker(this);

  /** Runs the worker; cancel(true) drops a queued task and interrupts a running one. */
  final FutureTask<Object> future = new FutureTask<Object>(worker);

  private static Executor newExecutor(final int threads, final String name) {
    // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
    // threads and extra tasks wait in order.
    final ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 1, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name, Process.THREAD_PRIORITY_BACKGROUND));
    // Lets even core threads end when idle, so an unused pool holds no threads.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  /** Hands the params to doInBackground on the given executor. */
  public final BackgroundImageTask executeOnExecutor(final Executor exec, final Object... params) {
    // params must be in place before the future can run. A FutureTask runs only once, so a second
    // execute does no second run.
    worker.params = params;
    exec.execute(future);
    return this;
  }

  /** Runs on the executor's thread; its result goes to onPostExecute. */
  protected abstract Object doInBackground(Object... params);

  final Object runInBackground(final Object[] params) {
    return doInBackground(params);
  }

  /** Posts the result to the main thread and returns it. */
  final Object postResult(final Object result) {
    // Posting to the main looper puts onPostExecute on the main thread whatever executor ran the
    // work.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        onPostExecute(result);
      }
    });
    return result;
  }

  /** Runs on the main thread with doInBackground's result. */
  protected void onPostExecute(final Object result) {
    // Checked on the main thread at delivery, so a cancel that lands after doInBackground finished
    // still keeps the result from being shown.
    if (!cancelled.get()) {
      showBitmap(result);
    }
  }

  /** Shows the result; called on the main thread unless the task was cancelled. */
  protected void showBitmap(final Object result) {
  }

  /** The work of one task; params holds the params it is run with. */
  public abstract static class WorkerCallable implements Callable<Object> {
    Object[] params;
  }
}
