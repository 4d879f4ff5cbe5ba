package app.stitch;

import android.os.SystemClock;

/**
 * The time of the frame being drawn, in milliseconds, so every animation in one frame uses the same
 * time.
 */
final class FrameClock {
  /**
   * Starts at the uptime when the class loads. Uptime is time since boot, so changing the wall
   * clock never moves it.
   */
  static long currentTime = SystemClock.uptimeMillis();

  private FrameClock() {
  }
}
