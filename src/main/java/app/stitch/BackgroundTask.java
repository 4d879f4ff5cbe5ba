package app.stitch;

/**
 * A background job with the context it runs in and what it is about.
 */
public class BackgroundTask {
  final TaskContext context;
  final TaskInfo info;

  /**
   * Both are kept as given; neither is checked for null.
   */
  public BackgroundTask(TaskContext context, TaskInfo info) {
    this.context = context;
    this.info = info;
  }
}
