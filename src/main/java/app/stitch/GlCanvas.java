package app.stitch;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A RenderCanvas over an OpenGL ES 1.1 context. setMatrix pushes a model-view matrix that restore
 * pops again. Draw mode 0 draws opaque; any other mode blends by alpha.
 */
public class GlCanvas extends RenderCanvas {
  private final GL11 gl;

  public GlCanvas(GL11 gl) {
    this.gl = gl;
  }

  public GL11 getGl() {
    return gl;
  }

  public void setDrawMode(int mode) {
    if (mode == 0) {
      gl.glDisable(GL10.GL_BLEND);
    } else {
      gl.glEnable(GL10.GL_BLEND);
      // Non-premultiplied alpha: result = src * a + dst * (1 - a).
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
  }

  public void setMatrix(float[] matrix, int offset) {
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    // Push before load, so restore brings back the matrix that was current. Each setMatrix needs
    // exactly one restore.
    gl.glPushMatrix();
    gl.glLoadMatrixf(matrix, offset);
  }

  public void restore() {
    // The pop acts on the current matrix mode, so the mode is selected first.
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glPopMatrix();
  }
}
