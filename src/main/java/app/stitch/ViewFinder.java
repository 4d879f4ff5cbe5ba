/*
 * Declares a single lookup that returns a View for an int id.
 */
package app.stitch;

import android.view.View;

public interface ViewFinder {
    View findViewById(int id);
}
