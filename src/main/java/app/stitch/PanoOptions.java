/*
 * Settings screen for panorama options. It loads one of two preference resources, chosen by device
 * memory, and the action bar home button returns to the main screen.
 */
package app.stitch;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.qualefen.autostitch.AutoStitchMain;
import com.qualefen.autostitch.R;
import com.qualefen.autostitch.stitching.StitchEngineWrapper;

public final class PanoOptions extends PreferenceFragment {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);

        // A value above 1,000,000,000 from StitchEngineWrapper.getTotalMemory selects the full
        // preference set; anything at or below it gets the low-memory set.
        if (StitchEngineWrapper.getTotalMemory() > 1000000000L) {
            addPreferencesFromResource(R.xml.preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences_lowmem);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getActivity(), AutoStitchMain.class);
                // CLEAR_TOP reuses an existing main activity and finishes those above it;
                // returning true marks the event as handled.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }
}
