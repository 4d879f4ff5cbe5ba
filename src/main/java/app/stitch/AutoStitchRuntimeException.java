package app.stitch;

import android.util.AndroidRuntimeException;

/**
 * Exception for any runtime error occurring in the AutoStitch application.
 */
final class AutoStitchRuntimeException extends AndroidRuntimeException {

  /**
   * The given name becomes the exception message.
   */
  public AutoStitchRuntimeException(final String name) {
    super(name);
  }

}
