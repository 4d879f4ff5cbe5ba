package app.stitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.qualefen.autostitch.R;

import java.text.DateFormat;

/**
 * Shows a saved panorama's name, date, image size and number of source photos (argument panoID).
 */
public class InfoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null);
        // Without a panorama for the id, the dialog shows only its OK button.
        Panorama pano = PanoramaIndexFinder.getPano(PanoramaIndexFinder.indexOfPanoId(getArguments().getInt("panoID")));
        if (pano != null) {
            // The size is that of the saved file, which a crop makes smaller.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Reads only the file header for the size; no pixels are decoded.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pano.panoFileName, opts);
            // A panorama with no date shows an empty string in its place.
            String date = pano.date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(pano.date);
            // A file that can't be read leaves outWidth and outHeight at -1, which are shown as 0.
            builder.setTitle(pano.displayName).setMessage(getString(R.string.info_message, date,
                    Math.max(0, opts.outWidth), Math.max(0, opts.outHeight), pano.originalsFileNames.size()));
        }
        return builder.create();
    }
}
