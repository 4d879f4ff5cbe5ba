/*
 * Handles a cell's delete button by asking for confirmation in an alert dialog built on the
 * adapter's activity. Only the positive button acts: it hands this listener, the cell view and its
 * position to DeleteConfirmListener. Cancel just closes the dialog.
 */
package app.stitch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.qualefen.autostitch.R;

final class DeleteClickListener implements View.OnClickListener {
    /**
     * Package-visible so the confirm listener can reach the owning fragment through adapter.owner.
     */
    PanoGalleryFragment.PanoAdapter adapter;
    private final View itemView;
    private final int position;

    DeleteClickListener(PanoGalleryFragment.PanoAdapter adapter, View itemView, int position) {
        this.adapter = adapter;
        this.itemView = itemView;
        this.position = position;
    };

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
        builder.setTitle(R.string.delete_dialog_title);
        builder.setMessage(R.string.delete_dialog_message);
        builder.setIcon(R.drawable.stat_sys_warning);
        builder.setPositiveButton(R.string.menu_delete, new DeleteConfirmListener(this, itemView, position));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    };
}
