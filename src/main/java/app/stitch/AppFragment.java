package app.stitch;

import android.content.Context;
import android.os.Bundle;

/**
 * The identity, flags and back-stack nesting of a fragment as the fragment state records keep
 * them. instantiate builds one by class name with its arguments.
 */
public class AppFragment {
  /**
   * -1 until setIndex gives the fragment its place in a manager's active list.
   */
  int index = -1;
  AppFragment parentFragment;
  boolean hidden;
  boolean active;
  int containerId;
  int fragmentId;
  String tag;
  boolean detached;
  boolean userVisibleHint = true;
  Bundle arguments;
  Bundle savedFragmentState;
  int backStackNesting;
  FragmentManagerImpl fragmentManager;

  /**
   * Needs a public no-argument constructor. Any failure becomes an IllegalStateException naming
   * the class: a missing class, a class that isn't an AppFragment, or a constructor that throws.
   */
  public static AppFragment instantiate(Context context, String className, Bundle arguments) {
    try {
      AppFragment fragment =
          (AppFragment) Class.forName(className, true, context.getClassLoader()).newInstance();
      fragment.arguments = arguments;
      return fragment;
    } catch (Exception e) {
      throw new IllegalStateException("Unable to instantiate fragment " + className, e);
    }
  }

  final void setIndex(int index, AppFragment parent) {
    this.index = index;
    parentFragment = parent;
  }
}
