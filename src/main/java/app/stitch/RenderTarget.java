/*
 * Declares a render surface with one attached content, a transform matrix, render requests, and
 * clear, flush and dispose steps.
 */
package app.stitch;

import android.graphics.Matrix;

public interface RenderTarget {
  int getSize();

  void attach(RenderView.Content drawable);

  void dispose();

  void clear();

  void flush();

  Matrix getMatrix();

  void requestRender();

  interface Callback {
    boolean dispatch(RenderCanvas canvas, boolean flag);
  }
}
