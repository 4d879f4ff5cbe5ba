/*
 * Lists the stitching stages and maps each one to a numeric rank and to a localized label read
 * from the application's resources.
 */
package app.stitch;

import android.content.Context;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;

public enum StitchStatus {

  ST_EXTRACTING,
  ST_ALIGNING,
  ST_RENDERING,
  ST_DONE,
  ST_PREPARING,
  ST_SAVING;

  /**
   * Ranks equal the declaration order, from 0 for ST_EXTRACTING to 5 for ST_SAVING, so comparing
   * ranks orders the stages as they are listed.
   */
  public final int getRank() {
    if (this == ST_SAVING)
      return 5;
    if (this == ST_PREPARING)
      return 4;
    if (this == ST_DONE)
      return 3;
    if (this == ST_RENDERING)
      return 2;
    if (this == ST_ALIGNING)
      return 1;
    return 0;
  }

  @Override
  public final String toString() {
    // The label follows the resources' current locale, so it can differ from name(). It needs the
    // application instance to exist before it is called.
    Context context = AutoStitch.getInstance();
    if (this == ST_SAVING)
      return context.getResources().getString(R.string.st_saving);
    if (this == ST_PREPARING)
      return context.getResources().getString(R.string.st_preparing);
    if (this == ST_DONE)
      return context.getResources().getString(R.string.st_done);
    if (this == ST_RENDERING)
      return context.getResources().getString(R.string.st_rendering);
    if (this == ST_ALIGNING)
      return context.getResources().getString(R.string.st_aligning);
    return context.getResources().getString(R.string.st_extracting);
  }
}
