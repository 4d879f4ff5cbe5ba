/*
 * Background task for stitching that passes its context and info to the base class and holds a
 * started flag that begins false.
 */
package app.stitch;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StitchTask extends BackgroundTask {
  private AtomicBoolean started = new AtomicBoolean(false);

  public StitchTask(TaskContext context, TaskInfo info) {
    super(context, info);
  }

}
