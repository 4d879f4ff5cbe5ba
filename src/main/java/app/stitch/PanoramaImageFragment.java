package app.stitch;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;

/**
 * Shows a saved panorama (argument filePath) fitted to the screen, the crop overlay while the
 * viewer crops, and the preview controls for a quick preview.
 */
public class PanoramaImageFragment extends Fragment {
    /** Size of the saved file in pixels. */
    public int imageWidth;
    /**
     * Both sizes are 0 when the file can't be read.
     */
    public int imageHeight;
    /** The stitcher's automatic crop of this panorama in pixels; null once cropped by hand. */
    public Rect autoCropRect;
    /**
     * Set to true by setCropRect.
     */
    public boolean cropping;
    public boolean preview;
    public final SceneNode rootNode = new SceneNode();
    public final CropOverlay cropOverlay = new CropOverlay();
    public final Renderer renderer = new Renderer();

    private String filePath;
    private PanoramaGLView glView;
    private View previewControls;

    /**
     * The crop rectangle, in 0..1 fractions of the image, whose edges and corners follow the
     * user's finger. It starts hidden.
     */
    public static final class CropOverlay extends SceneNode {
        /**
         * These are bit flags, so a corner drag holds two edges at once, e.g. LEFT | TOP = 3.
         */
        private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;
        /** Smallest crop side, as a fraction of the image side. */
        static final float MIN_SIZE = 0.05f;

        public final RectF cropRect = new RectF(0, 0, 1, 1);
        private int dragEdges;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        public CropOverlay() {
            // Stays hidden until setCropRect shows it.
            flags = FLAG_HIDDEN;
        }

        /**
         * Maps the 0..1 crop into view pixels in r. Example: with img (100, 50, 1100, 550) and
         * cropRect.left 0.1, r.left = 100 + 0.1 * 1000 = 200.
         */
        private void toView(RectF img) {
            r.set(img.left + cropRect.left * img.width(), img.top + cropRect.top * img.height(),
                    img.left + cropRect.right * img.width(), img.top + cropRect.bottom * img.height());
        }

        @Override
        public void onFlagsChanged(int changed) {
            // A hidden overlay lets go of an edge being dragged.
            if ((changed & FLAG_HIDDEN) != 0)
                dragEdges = 0;
        }

        @Override
        protected void draw(Canvas canvas, RectF img) {
            toView(img);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            // Four dark bands around the crop. The top and bottom bands span the full width, and
            // the side bands lie only between r.top and r.bottom, so no area is darkened twice.
            canvas.drawRect(img.left, img.top, img.right, r.top, paint);
            canvas.drawRect(img.left, r.bottom, img.right, img.bottom, paint);
            canvas.drawRect(img.left, r.top, r.left, r.bottom, paint);
            canvas.drawRect(r.right, r.top, img.right, r.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            // A 2dp border at any screen density.
            paint.setStrokeWidth(2 * view.getResources().getDisplayMetrics().density);
            paint.setColor(0xffffffff);
            canvas.drawRect(r, paint);
        }

        @Override
        protected boolean onTouch(MotionEvent event, RectF img) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // An edge is taken when the finger lands within 24dp of it, inside its span.
                float slop = 24 * view.getResources().getDisplayMetrics().density;
                toView(img);
                dragEdges = 0;
                if (y > r.top - slop && y < r.bottom + slop) {
                    // When both vertical edges are within slop (a narrow crop), the nearer one
                    // wins and ties go to LEFT.
                    if (Math.abs(x - r.left) < slop && Math.abs(x - r.left) <= Math.abs(x - r.right))
                        dragEdges |= LEFT;
                    else if (Math.abs(x - r.right) < slop)
                        dragEdges |= RIGHT;
                }
                if (x > r.left - slop && x < r.right + slop) {
                    if (Math.abs(y - r.top) < slop && Math.abs(y - r.top) <= Math.abs(y - r.bottom))
                        dragEdges |= TOP;
                    else if (Math.abs(y - r.bottom) < slop)
                        dragEdges |= BOTTOM;
                }
                // Returning false on DOWN gives up the whole gesture, so the view gets no MOVE or
                // UP for it.
                return dragEdges != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragEdges == 0)
                    return false;
                // The finger position is clamped to 0..1, so an edge never leaves the image.
                float fx = Math.max(0, Math.min(1, (x - img.left) / img.width()));
                float fy = Math.max(0, Math.min(1, (y - img.top) / img.height()));
                // An edge stops MIN_SIZE short of the opposite one.
                if ((dragEdges & LEFT) != 0)
                    cropRect.left = Math.min(fx, cropRect.right - MIN_SIZE);
                // Example: with right at 0.5, left can reach at most 0.45, and with left at 0.3,
                // right goes no lower than 0.35.
                if ((dragEdges & RIGHT) != 0)
                    cropRect.right = Math.max(fx, cropRect.left + MIN_SIZE);
                if ((dragEdges & TOP) != 0)
                    cropRect.top = Math.min(fy, cropRect.bottom - MIN_SIZE);
                if ((dragEdges & BOTTOM) != 0)
                    cropRect.bottom = Math.max(fy, cropRect.top + MIN_SIZE);
                view.requestRender();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragging = dragEdges != 0;
                dragEdges = 0;
                // Reports whether this gesture was the overlay's, and ends it.
                return dragging;
            }
            // Other actions, such as extra pointers, are consumed only while an edge is held.
            return dragEdges != 0;
        }
    }

    /** Loads the saved file into the view. */
    public final class Renderer {
        /** Reads the file again (it may have been replaced, e.g. by a crop) and redraws. */
        public void refresh() {
            // The bounds are read first; the size is needed both for autoCropRect users and for
            // choosing the sample size.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            imageWidth = Math.max(0, opts.outWidth);
            imageHeight = Math.max(0, opts.outHeight);

            Panorama pano = findPanorama();
            // Copied, so the index's rect and this one can change independently. Only an uncropped
            // panorama with a non-empty stitcher crop has one.
            autoCropRect = (pano != null && !pano.wasCropped && pano.cropRect != null && !pano.cropRect.isEmpty())
                    ? new Rect(pano.cropRect) : null;

            // Without a view, or with an unreadable file, only the size and autoCropRect are
            // updated.
            if (glView == null || imageWidth == 0 || imageHeight == 0)
                return;
            // Decoded no smaller than the image appears when fitted to the screen.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The scale is capped at 1, so the decode target never exceeds the file. Example: an
            // 8000x2000 file on a 1080x1920 screen gives min(0.135, 0.96) = 0.135, a target of
            // 1080x270.
            float scale = Math.min(1, Math.min(dm.widthPixels / (float) imageWidth, dm.heightPixels / (float) imageHeight));
            opts.inSampleSize = BitmapUtils.calcInSampleSize(opts, (int) (imageWidth * scale), (int) (imageHeight * scale));
            opts.inJustDecodeBounds = false;
            // A failed decode yields null, which setImage treats as no image.
            Bitmap bmp = BitmapFactory.decodeFile(filePath, opts);
            glView.setImage(bmp);
        }
    }

    /** The saved panorama this file belongs to, from the index; null if it is not there. */
    private Panorama findPanorama() {
        // Matched by file path; entries without a file name are skipped.
        for (Panorama pano : AutoStitch.panoramaItems)
            if (pano.panoFileName != null && pano.panoFileName.equals(filePath))
                return pano;
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getArguments().getString("filePath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.panorama_image_fragment, container, false);
        glView = root.findViewById(R.id.pano_image_view);
        previewControls = root.findViewById(R.id.pano_image_preview_controls);
        glView.setRoot(rootNode);
        // glView is already set here, so refresh decodes the bitmap and does not stop after
        // reading the size.
        renderer.refresh();
        // After a restart the viewer shows the controls again itself, without animation.
        if (preview && savedInstanceState == null)
            setPreviewMode(true);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view cleared, refresh skips decoding and setCropRect skips the redraw.
        glView = null;
        previewControls = null;
    }

    /** Shows the overlay at rect (pixels of the saved file), or over the whole image if empty. */
    public void setCropRect(Rect rect) {
        // The whole image is used when no size is known, which also avoids dividing by zero.
        if (rect == null || rect.isEmpty() || imageWidth == 0 || imageHeight == 0)
            cropOverlay.cropRect.set(0, 0, 1, 1);
        else {
            // Example: rect (400, 100, 3600, 900) on a 4000x1000 file gives (0.1, 0.1, 0.9, 0.9).
            cropOverlay.cropRect.set(rect.left / (float) imageWidth, rect.top / (float) imageHeight,
                    rect.right / (float) imageWidth, rect.bottom / (float) imageHeight);
            // The crop is clipped to the image. A rect that misses the image entirely leaves the
            // crop unchanged, so the whole image is used.
            if (!cropOverlay.cropRect.intersect(0, 0, 1, 1))
                cropOverlay.cropRect.set(0, 0, 1, 1);
        }
        // addChild ignores a child it already has, so repeated calls add the overlay once.
        rootNode.addChild(cropOverlay);
        if ((cropOverlay.flags & SceneNode.FLAG_HIDDEN) != 0) {
            // The flag is flipped first and then reported, as onFlagsChanged expects; this drops
            // any stale drag.
            cropOverlay.flags &= ~SceneNode.FLAG_HIDDEN;
            cropOverlay.onFlagsChanged(SceneNode.FLAG_HIDDEN);
        }
        cropping = true;
        if (glView != null)
            glView.requestRender();
    }

    /** Shows the bar that offers a full-resolution stitch of this preview. */
    public void setPreviewMode(boolean animate) {
        preview = true;
        // The flag is kept even without a view, so onCreateView can show the controls later.
        if (previewControls == null)
            return;
        previewControls.setVisibility(View.VISIBLE);
        if (animate) {
            // Fades in from fully transparent over 400 ms.
            previewControls.setAlpha(0);
            previewControls.animate().alpha(1).setDuration(400);
        }
    }
}
