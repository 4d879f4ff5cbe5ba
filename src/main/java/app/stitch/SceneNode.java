package app.stitch;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * One element drawn over the panorama by a PanoramaGLView. A node draws itself and then its
 * children, and is skipped with them while hidden.
 */
public class SceneNode {
    /** Flag bit 1: the node and its children are neither drawn nor touched. */
    public static final int FLAG_HIDDEN = 1;

    /**
     * Bit flags. After changing them, call onFlagsChanged with the bits that flipped.
     */
    public int flags;
    /**
     * Null until the first addChild.
     */
    public List<SceneNode> children;
    /** The view the node is attached to; null while it is not part of a scene. */
    public PanoramaGLView view;

    /** Attaches child to this node and to this node's view. */
    public void addChild(SceneNode child) {
        if (children == null)
            children = new ArrayList<SceneNode>();
        // A child is kept once; adding it again only hands it this node's view.
        if (!children.contains(child))
            children.add(child);
        // The child takes this node's view, which is null if this node is not attached yet.
        // setRoot fills it in later.
        child.setView(view);
    }

    void setView(PanoramaGLView view) {
        this.view = view;
        if (children != null)
            for (SceneNode child : children)
                child.setView(view);
    }

    /** Called after the bits in changed were flipped in flags. */
    public void onFlagsChanged(int changed) {
    }

    /** Called after child was taken out of children: it no longer belongs to this scene. */
    public void onChildRemoved(SceneNode child) {
        // This only detaches the child's view; removing it from children is up to the caller.
        child.setView(null);
    }

    /** Draws this node and its children; imageRect is where the panorama lies on the canvas. */
    final void render(Canvas canvas, RectF imageRect) {
        // A hidden node skips its children as well.
        if ((flags & FLAG_HIDDEN) != 0)
            return;
        draw(canvas, imageRect);
        if (children != null)
            for (SceneNode child : children)
                child.render(canvas, imageRect);
    }

    /** Offers a touch to the children, topmost first, then to this node. */
    final boolean touch(MotionEvent event, RectF imageRect) {
        if ((flags & FLAG_HIDDEN) != 0)
            return false;
        // Children are drawn first to last, so the last one is on top and gets the touch first.
        if (children != null)
            for (int i = children.size() - 1; i >= 0; i--)
                if (children.get(i).touch(event, imageRect))
                    return true;
        // The node itself comes last, below its children.
        return onTouch(event, imageRect);
    }

    protected void draw(Canvas canvas, RectF imageRect) {
    }

    protected boolean onTouch(MotionEvent event, RectF imageRect) {
        return false;
    }
}
