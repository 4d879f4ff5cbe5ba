package app.stitch;

import android.util.Log;

/**
 * A debug log whose log() records where it was called from.
 */
final class DebugLog {
  static final DebugLog instance = new DebugLog();

  private DebugLog() {
  }

  void log() {
    // Frame 0 is log() itself, so frame 1 is its caller.
    Log.d("DebugLog", "at " + new Throwable().getStackTrace()[1]);
  }
}
