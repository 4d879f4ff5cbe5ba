/*
 * Keeps the shared panoramaItems list. loadFromDisk fills it from .xml files and sorts it newest
 * first, and static helpers look up entries by position or by pano number. Two static flags record
 * that a load has run and that cached thumbnails should be dropped; the gallery's onResume
 * consumes reloadPending.
 */
package app.stitch;

import com.qualefen.autostitch.AutoStitch;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;

public final class PanoramaIndexFinder {
    private SelectPhotosFragment host;
    public static boolean reloadPending = false;
    public static boolean loaded = false;
    public boolean ready;
    public int selected;

    // Newest panoramas first.
    public static final class PanoDateComparator implements Comparator<Panorama> {
        @Override
        public final int compare(Panorama p1, Panorama p2) {
            // Arguments are reversed so later dates sort first.
            return p2.date.compareTo(p1.date);
        }
    }

    public PanoramaIndexFinder() {
    }

    public static Panorama getPano(int index) {
        // Out-of-range indices and a null list return null rather than throwing.
        if (AutoStitch.panoramaItems == null || index < 0 || index >= AutoStitch.panoramaItems.size()) {
            return null;
        }
        return AutoStitch.panoramaItems.get(index);
    }

    public static int indexOfPanoId(int id) {
        int index = -1;
        // The loop does not stop at a match, so the last matching index wins; -1 means no match.
        for (int i = 0; i < AutoStitch.panoramaItems.size(); i++) {
            if (AutoStitch.panoramaItems.get(i).panoNum == id) {
                index = i;
            }
        }
        return index;
    }

    public static int getPanoCount() {
        return AutoStitch.panoramaItems.size();
    }

    public PanoramaIndexFinder(SelectPhotosFragment host) {
        this.host = host;
    }

    public static void requestReload() {
        reloadPending = true;
    }

    public static void loadFromDisk() {
        // Cleared first, so a missing directory leaves the list empty but still marks it loaded.
        AutoStitch.panoramaItems.clear();
        File directory = new File(AutoStitch.getInstance().getExternalFilesDir(null), "");
        if (directory.exists()) {
            String[] list = directory.list(new FilenameFilter() {
                @Override
                public final boolean accept(File dir, String filename) {
                    return filename.endsWith(".xml");
                }
            });
            for (int index = 0; index < list.length; index++) {
                Panorama thisPano = new Panorama(directory.getPath() + "/" + list[index]);
                // Files that yield a panoNum of -1 are skipped.
                if (thisPano.panoNum != -1) {
                    AutoStitch.panoramaItems.add(thisPano);
                }
            }
            Collections.sort(AutoStitch.panoramaItems, new PanoDateComparator());
        }
        loaded = true;
    }


}
