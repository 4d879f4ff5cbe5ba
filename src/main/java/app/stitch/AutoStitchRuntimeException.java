package app.stitch;

import android.util.AndroidRuntimeException;

/**
 * Exception for any runtime error occurring in the AutoStitch application.
 */
final class AutoStitchRuntimeException extends AndroidRuntimeException {

  /**
   * The given text becomes the exception message.
   */
  public AutoStitchRuntimeException(final String message) {
    super(message);
  }

}
