package app.stitch;

import java.util.ArrayList;

/**
 * The fragments of an activity; active holds them by index (an AppFragment's index is its place
 * here).
 */
public class FragmentManagerImpl {
  /**
   * A fragment's index is its position here. Removing from the middle would shift every later
   * fragment's index.
   */
  final ArrayList<AppFragment> active = new ArrayList<AppFragment>();
}
