package app.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the panorama scaled to fit and centred, and the scene nodes over it, with a Canvas.
 */
public class PanoramaGLView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;
    private SceneNode root;
    /** Where the image lies in the view, in view pixels. */
    final RectF imageRect = new RectF();

    public PanoramaGLView(Context context) {
        super(context);
    }

    public PanoramaGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        // fit runs before the redraw so that onDraw uses the rectangle for the new image.
        fit();
        requestRender();
    }

    public void setRoot(SceneNode root) {
        this.root = root;
        // root must not be null. setView passes this view down to every child, so nodes can call
        // requestRender.
        root.setView(this);
        requestRender();
    }

    /** Redraws the view. */
    public void requestRender() {
        invalidate();
    }

    /** Places the image as large as fits in the view, centred. */
    private void fit() {
        if (image == null) {
            imageRect.setEmpty();
            return;
        }
        // Before layout the width and height are 0, so imageRect ends up empty until onSizeChanged
        // calls fit again. Example: a 4000x1000 image in a 1000x800 view gives scale min(0.25,
        // 0.8) = 0.25 and a rect of (0, 275, 1000, 525).
        float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        float w = image.getWidth() * scale, h = image.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null)
            return;
        // A null source rect draws the whole bitmap, scaled into imageRect.
        canvas.drawBitmap(image, null, imageRect, paint);
        if (root != null)
            root.render(canvas, imageRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty imageRect would make the crop overlay's fractions divide by a zero width.
        if (image == null || root == null || imageRect.isEmpty())
            return false;
        return root.touch(event, imageRect);
    }
}
