/*
 * Draws four animated tiles as a GL layer, one along each edge of the view. onLayout sizes the
 * tiles and builds one 4x4 matrix per tile in a shared float array. For each tile, draw selects
 * its matrix, advances the tile's eased animation and steps its state machine when the animation
 * ends. It then draws the front and back images with the resulting alpha and height. While any
 * tile is not in state 0, draw asks the render target for another frame, so the animation keeps
 * running without outside triggers.
 */
package app.stitch;

import android.opengl.Matrix;

import com.qualefen.autostitch.AutoStitch;

public final class FlipTileRenderer extends GlLayer {
   private static final int TILE_COUNT = 4;
   StitchTile[] tiles = new StitchTile[TILE_COUNT];
   /**
    * Four 16-float matrices laid end to end; tile i's matrix starts at offset i * 16.
    */
   private float[] matrices = new float[16 * TILE_COUNT];

   public FlipTileRenderer(final AutoStitch context) {
      for (int i = 0; i < TILE_COUNT; i++) {
         tiles[i] = new StitchTile(context);
      }
   }

   @Override
   protected void onLayout(final boolean changed, final int left,
         final int top, final int right, final int bottom) {
      // Sizes and matrices are rebuilt only when the bounds change.
      if (!changed) {
         return;
      }
      final int w = right - left;
      final int h = bottom - top;
      for (int i = 0; i < TILE_COUNT; i++) {
         // Odd tiles are turned a quarter turn, so their width runs along the view's height.
         if ((i & 1) == 0) {
            tiles[i].width = w;
            tiles[i].height = h;
         } else {
            tiles[i].width = h;
            tiles[i].height = w;
         }
      }

      // One transform per tile, one for each edge of the view
      Matrix.setIdentityM(matrices, 0);
      Matrix.setIdentityM(matrices, 16);
      Matrix.setIdentityM(matrices, 32);
      Matrix.setIdentityM(matrices, 48);
      // rotateM and scaleM multiply on the right, so the scale applies to a point first: (x, y)
      // becomes (x, -y), then (y, x). This lays tile 1 down the left edge.
      Matrix.rotateM(matrices, 16, 90f, 0f, 0f, 1f);
      Matrix.scaleM(matrices, 16, 1f, -1f, 1f);
      // Tile 2 maps (x, y) to (x, h - y), mirroring it onto the bottom edge.
      Matrix.translateM(matrices, 32, 0f, h, 0f);
      Matrix.scaleM(matrices, 32, 1f, -1f, 1f);
      // Tile 3 maps (x, y) to (w - y, x), which places it on the right edge.
      Matrix.translateM(matrices, 48, w, 0f, 0f);
      Matrix.rotateM(matrices, 48, 90f, 0f, 0f, 1f);
   }

   @Override
   protected void draw(final GlCanvas canvas) {
      super.draw(canvas);

      int dirty = 0;
      for (int i = 0; i < TILE_COUNT; i++) {
         canvas.setDrawMode(2);
         // i << 4 is the same offset as i * 16.
         canvas.setMatrix(matrices, i << 4);

         final StitchTile tile = tiles[i];
         // Progress is elapsed time over duration in FrameClock's units, capped at 1 so a finished
         // tile holds its target values. Example: 250 units into a 1000-unit animation gives 0.25
         // before easing.
         float mix = (FrameClock.currentTime - tile.animStart)
               / tile.animDuration;
         if (mix >= 1.0f) {
            mix = 1.0f;
         }
         // Every property uses this one eased value, so the front and back alpha and scale move in
         // step.
         final float eased = tile.interpolator.getInterpolation(mix);
         tile.backAlpha = tile.backAlphaFrom
               + (tile.backAlphaTo - tile.backAlphaFrom) * eased;
         tile.backScale = tile.backScaleFrom
               + (tile.backScaleTo - tile.backScaleFrom) * eased;
         tile.frontAlpha = tile.frontAlphaFrom
               + (tile.frontAlphaTo - tile.frontAlphaFrom) * eased;
         tile.frontScale = tile.frontScaleFrom
               + (tile.frontScaleTo - tile.frontScaleFrom) * eased;

         // When an animation has finished, move on to the next state
         if (mix >= 0.999f) {
            switch (tile.state) {
               // States 1 and 2 both start a fresh 1000-unit fade of all four values from their
               // current level to 0. State 1 then passes through state 4, and state 2 goes
               // straight to 3.
               case 1:
                  tile.state = 4;
                  tile.animStart = FrameClock.currentTime;
                  tile.animDuration = 1000f;
                  tile.backAlphaFrom = tile.backAlpha;
                  tile.backScaleFrom = tile.backScale;
                  tile.frontAlphaFrom = tile.frontAlpha;
                  tile.frontScaleFrom = tile.frontScale;
                  tile.backAlphaTo = 0f;
                  tile.backScaleTo = 0f;
                  tile.frontAlphaTo = 0f;
                  tile.frontScaleTo = 0f;
                  break;
               case 2:
                  tile.state = 3;
                  tile.animStart = FrameClock.currentTime;
                  tile.animDuration = 1000f;
                  tile.backAlphaFrom = tile.backAlpha;
                  tile.backScaleFrom = tile.backScale;
                  tile.frontAlphaFrom = tile.frontAlpha;
                  tile.frontScaleFrom = tile.frontScale;
                  tile.backAlphaTo = 0f;
                  tile.backScaleTo = 0f;
                  tile.frontAlphaTo = 0f;
                  tile.frontScaleTo = 0f;
                  break;
               // State 3 waits for its fade to finish and then rests in 0, which stops the render
               // requests below.
               case 3:
                  tile.state = 0;
                  break;
               // State 4 recomputes backScale from the current eased value before handing over to
               // state 3.
               case 4:
                  // No shift (1) is used when frontScaleTo is 0, which avoids dividing by zero.
                  final float shift =
                        (tile.frontScaleTo != 0.0f) ? 1.0f / (tile.frontScaleTo
                              * tile.frontScaleTo) : 1.0f;
                  tile.backScale =
                        tile.backScaleFrom
                              + (tile.backScaleTo - tile.backScaleFrom) * eased
                              * shift;
                  tile.state = 3;
                  break;
            }
         }

         final int backWidth = tile.back.getWidth();
         tile.back.getHeight();
         final int frontWidth = tile.front.getWidth();
         final int frontHeight = tile.front.getHeight();
         // Alpha is clamped to 0..1 before scaling, so 0.5 gives 127 and any value above 1 gives
         // 255.
         tile.front.alpha = (int) (Math.max(0f, Math.min(
               tile.frontAlpha, 1f)) * 255f);
         // Height grows with the front image's aspect ratio and scale, capped at four widths.
         // Example: a 100 by 50 image at scale 1 gives 100 * 1 * 100 / 50 * 0.6 = 120 px, under
         // the 400 px cap.
         final int frontActualHeight =
               (int) Math.min(frontWidth * tile.frontScale * frontWidth
                     / frontHeight * 0.6f, frontWidth * 4f);
         if (tile.width < tile.splitWidth) {
            final int halfPadding = (tile.width - tile.splitWidth) / 2;
            tile.front.bounds.set(halfPadding, 0,
                  tile.width - halfPadding, frontActualHeight);
         } else {
            tile.front.bounds.set(0, 0, tile.width, frontActualHeight);
         }
         tile.front.draw(canvas);

         tile.back.alpha = (int) (Math.max(0f, Math.min(tile.backAlpha,
               1f)) * 255f);
         // The back image's height is its own width times backScale, with no aspect correction.
         final int backActualHeight = (int) (backWidth * tile.backScale);
         if (tile.width < tile.splitWidth) {
            final int halfPadding = (tile.width - tile.splitWidth) / 2;
            tile.back.bounds.set(halfPadding, 0,
                  tile.width - halfPadding, backActualHeight);
         } else {
            tile.back.bounds.set(0, 0, tile.width, backActualHeight);
         }
         tile.back.draw(canvas);
         // A single tile still animating is enough to keep frames being requested.
         dirty |= (tile.state != 0) ? 1 : 0;

         canvas.restore();
      }

      // With no render target attached, nothing is requested even while tiles animate.
      if ((dirty != 0) && (renderTarget != null)) {
         renderTarget.requestRender();
      }
   }
}
