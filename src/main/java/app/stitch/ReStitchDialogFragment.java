/*
 * Builds a settings dialog from the arguments resolution, blending and autoexposure, and on OK
 * passes the chosen values to the host activity as a new PanoramaSettings. The resolution and
 * blending choices come from resource arrays, using the low-memory arrays when total memory is at
 * most 1,000,000,000 bytes. Each spinner is set to the current value before the dialog is shown.
 * On OK, the spinner positions are turned back into values through the same lists.
 */
package app.stitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchEngineWrapper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user change a panorama's stitch settings (arguments autoexposure, resolution and
 * blending: 2 multiband, 1 standard, 0 none) and hands the new settings to the activity on OK.
 */
public class ReStitchDialogFragment extends DialogFragment {

    /**
     * The host activity must implement this, because the OK handler casts getActivity() to it.
     */
    public interface SettingsListener {
        void onSettingsChanged(PanoramaSettings newSettings);
    }

    /** The blending codes 0, 1, 2, which are also the positions in the blending lists. */
    static final BlendMode[] BLEND_CODES = { BlendMode.BLEND_NONE, BlendMode.BLEND_STANDARD, BlendMode.BLEND_MULTIBAND };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = getActivity().getLayoutInflater().inflate(R.layout.restitch_dialog, null);
        final Spinner resolution = view.findViewById(R.id.restitch_resolution);
        final Spinner blending = view.findViewById(R.id.restitch_blending);
        final CheckBox autoExposure = view.findViewById(R.id.restitch_autoexposure);

        // The same choices as the settings screen, which offers less on devices up to 1 GB.
        boolean lowMem = StitchEngineWrapper.getTotalMemory() <= 1000000000L;
        // values and entries are parallel lists: spinner row i shows entries[i] and stands for
        // values[i]. The append below keeps them the same length.
        final ArrayList<String> values = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                lowMem ? R.array.resolution_values_lowmem : R.array.resolution_values)));
        ArrayList<String> entries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                lowMem ? R.array.resolution_entries_lowmem : R.array.resolution_entries)));
        // The argument is matched as text against the resource values, so 2000 becomes "2000".
        String current = String.valueOf(args.getInt("resolution"));
        // A resolution the list lacks is kept as a choice of its own, so OK alone changes nothing.
        if (!values.contains(current)) {
            values.add(current);
            entries.add(current);
        }
        ArrayList<String> blendEntries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                lowMem ? R.array.blending_entries_lowmem : R.array.blending_entries)));
        int blend = args.getInt("blending");
        // Pads the list from the full blending array until index blend exists, so
        // setSelection(blend) finds a row. For example, a two-entry list with blend 2 gets
        // full-array entry 2 added as row 2.
        for (int i = blendEntries.size(); i <= blend; i++)
            blendEntries.add(getResources().getStringArray(R.array.blending_entries)[i]);

        resolution.setAdapter(adapter(entries));
        // indexOf cannot return -1 here, because current was appended above when it was missing.
        resolution.setSelection(values.indexOf(current));
        blending.setAdapter(adapter(blendEntries));
        // The spinner position equals the blending code, the same mapping BLEND_CODES reverses on
        // OK.
        blending.setSelection(blend);
        autoExposure.setChecked(args.getBoolean("autoexposure"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_restitch)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PanoramaSettings settings = new PanoramaSettings();
                        // Because entries and values are parallel, the selected row indexes
                        // straight into values. That list is captured as final, together with the
                        // spinners.
                        settings.resolution = Integer.parseInt(values.get(resolution.getSelectedItemPosition()));
                        // Row 0, 1 or 2 maps to none, standard or multiband.
                        settings.blendMode = BLEND_CODES[blending.getSelectedItemPosition()];
                        settings.autoExposure = autoExposure.isChecked();
                        ((SettingsListener) getActivity()).onSettingsChanged(settings);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Uses the platform's simple spinner layouts: one for the closed spinner and one for the
     * dropdown rows.
     */
    private ArrayAdapter<String> adapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
