/*
 * Does one BackgroundImageTask's work on the executor's thread: it marks the task started, then
 * runs doInBackground with the stored params.
 */
package app.stitch;

final class ImageTaskWorker extends BackgroundImageTask.WorkerCallable {

    private BackgroundImageTask task;

    ImageTaskWorker(BackgroundImageTask task) {
        this.task = task;
    }

    @Override
    public Object call() {
        {
            this.task.started.set(true);
            // The background level lets the UI thread go first.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The result is posted to the main thread and also becomes the future's value.
            return this.task.postResult(this.task.runInBackground(this.params));
        }
    }
}
