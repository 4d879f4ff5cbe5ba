/*
 * Runs its target after setting the factory's Android thread priority from inside run, where the
 * call applies to this thread.
 */
package app.stitch;

import android.os.Process;

final class PriorityThread extends Thread {
  private NamedThreadFactory owner;

  PriorityThread(NamedThreadFactory tf, Runnable target, String name) {
    super(target, name);
    owner = tf;
  }

  @Override
  public final void run() {
    Process.setThreadPriority(owner.priority);
    super.run();
  }
}
