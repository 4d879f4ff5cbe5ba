package app.stitch;

import android.util.Log;

import java.util.ArrayList;

/**
 * A back-stack record: a doubly linked list of ops (add, remove, ...) on the fragments of one
 * FragmentManagerImpl, with the transition and bread-crumb fields it was committed with.
 */
final class BackStackRecord {
  private static final String TAG = "BackStackRecord";

  /** An op with no fragment; its report() logs where it was called from. */
  static final BackStackOp backStackOp = new BackStackOp();

  final FragmentManagerImpl manager;
  BackStackOp head;
  BackStackOp tail;
  int numOp;
  boolean addToBackStack;
  int transition;
  int transitionStyle;
  String name;
  int breadCrumbTitleRes;
  CharSequence breadCrumbTitle;
  int breadCrumbShortTitleRes;
  CharSequence breadCrumbShortTitle;
  int sharedElementFlag;

  BackStackRecord(FragmentManagerImpl manager) {
    this.manager = manager;
  }

  /** Adds amount to the back-stack nesting of every fragment this record's ops touch. */
  void bumpBackStackNesting(int amount) {
    // Only records kept on the back stack change nesting.
    if (!addToBackStack) {
      return;
    }
    for (BackStackOp op = head; op != null; op = op.next) {
      if (op.fragment != null) {
        op.fragment.backStackNesting += amount;
      }
      // Fragments an op took out count too, not just the op's own fragment.
      if (op.removed != null) {
        for (AppFragment removed : op.removed) {
          removed.backStackNesting += amount;
        }
      }
    }
  }

  /**
   * One node of the record's list; prev and next link it to its neighbours.
   */
  static final class BackStackOp {
    BackStackOp next;
    BackStackOp prev;
    int cmd;
    AppFragment fragment;
    int enterAnim;
    int exitAnim;
    int popEnterAnim;
    int popExitAnim;
    ArrayList<AppFragment> removed;

    void report() {
      // Frame 0 is report() itself, so frame 1 is its caller.
      Log.w(TAG, "op " + cmd + " on " + fragment + " reported at " + new Throwable().getStackTrace()[1]);
    }
  }
}
