/*
 * Runs when a delete is confirmed. It shrinks the cell's height to nothing over 250 ms, then
 * restores the height and removes the item from the gallery fragment's list. Last, it refreshes
 * the adapter and reports the removed pano id to the fragment's listener.
 */
package app.stitch;

import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private DeleteClickListener clickListener;
    private final View itemView;
    private final int position;

    DeleteConfirmListener(DeleteClickListener clickListener, View itemView, int position) {
        this.clickListener = clickListener;
        this.itemView = itemView;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final PanoGalleryFragment fragment = this.clickListener.adapter.owner;
        // Captured before the animation starts, because each frame overwrites the layout height
        // and the original is needed afterwards.
        final int height = this.itemView.getHeight();
        // Collapse the cell, then drop the pano from the grid and notify the listener.
        Animation an = new Animation() {
            @Override
            protected final void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Height falls linearly with time, so a 200 px cell at time 0.5 becomes 100 px. At
                // time 1.0 the result is 0 and is skipped, so a zero height is never applied.
                int newHeight = (int) (((float) height) * (1.0f - interpolatedTime));
                if (newHeight > 0) {
                    itemView.getLayoutParams().height = newHeight;
                    itemView.requestLayout();
                }
            }
        };
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                // Read before the removal below, since position stops pointing at this item once
                // it is removed.
                int panoId = fragment.items.get(position).id;
                // The grid reuses cell views, so the full height is put back before this view
                // shows another item.
                itemView.getLayoutParams().height = height;
                itemView.requestLayout();
                fragment.items.remove(position);
                fragment.adapter.notifyDataSetChanged();
                fragment.listener.onPanoRemoved(panoId);
            }
        });
        an.setDuration(250);
        itemView.startAnimation(an);
    }
}
