/*
 * Turns a back-stack record into parcelable data and later rebuilds a record from it. The
 * constructor that takes a record walks the record's linked ops twice. The first pass sizes one
 * int array, and the second fills it with seven fixed slots per op plus the indices of any removed
 * fragments. The record's name, titles and transition values are copied alongside. writeToParcel
 * and the Parcel constructor move the same fields in the same order. createRecord reverses the
 * flattening, resolving stored fragment indices through the manager's active list.
 */
package app.stitch;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A parcelable snapshot of a BackStackRecord. Its ops are flattened into a single int
 * array.
 */
final class BackStackState implements Parcelable {
    /**
     * Rebuilds instances from a parcel through the Parcel constructor, which reads fields in
     * writeToParcel's order.
     */
    public static final Creator<BackStackState> CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new BackStackState(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new BackStackState[size];
        }
    };
    /**
     * Each op takes: cmd, fragment index or -1, enter, exit, pop-enter and pop-exit animations,
     * removed count, then that many removed-fragment indices.
     */
    private int[] data;
    private int transition;
    private int transitionStyle;
    private String name;
    private int breadCrumbTitleRes;
    private int breadCrumbShortTitleRes;
    private CharSequence breadCrumbTitle;
    private int sharedElementFlag;
    private CharSequence breadCrumbShortTitle;

    public BackStackState(FragmentManagerImpl fm, BackStackRecord bse) {
        int listSize = 0;
        BackStackRecord.BackStackOp op = bse.head;
        while (op != null) {
            if (op.removed != null) {
                listSize += op.removed.size();
            }
            op = op.next;
        }
        // Seven fixed slots per op plus one per removed fragment. For example, two ops where one
        // removed three fragments need 2*7+3 = 17 ints.
        this.data = new int[((bse.numOp * 7) + listSize)];
        // Only records flagged addToBackStack can be saved; any other record reaches the
        // IllegalStateException below.
        if (bse.addToBackStack) {
            op = bse.head;
            int pos = 0;
            while (op != null) {
                this.data[pos++] = op.cmd;
                // -1 marks an op without a fragment, and createRecord reads any negative index
                // back as null.
                this.data[pos++] = op.fragment != null ? op.fragment.index : -1;
                this.data[pos++] = op.enterAnim;
                this.data[pos++] = op.exitAnim;
                this.data[pos++] = op.popEnterAnim;
                this.data[pos++] = op.popExitAnim;
                if (op.removed != null) {
                    listSize = op.removed.size();
                    this.data[pos++] = listSize;
                    for (int i = 0; i < listSize; i++) {
                        this.data[pos++] = op.removed.get(i).index;
                    }
                } else {
                    // A zero count still takes its slot, so the reader can step through ops by
                    // reading each count.
                    this.data[pos++] = 0;
                }
                op = op.next;
            }
            this.transition = bse.transition;
            this.transitionStyle = bse.transitionStyle;
            this.name = bse.name;
            this.breadCrumbTitleRes = bse.breadCrumbTitleRes;
            this.breadCrumbShortTitleRes = bse.breadCrumbShortTitleRes;
            this.breadCrumbTitle = bse.breadCrumbTitle;
            this.sharedElementFlag = bse.sharedElementFlag;
            this.breadCrumbShortTitle = bse.breadCrumbShortTitle;
            return;
        }
        throw new IllegalStateException("Not on back stack");
    }

    public BackStackState(Parcel in) {
        this.data = in.createIntArray();
        this.transition = in.readInt();
        this.transitionStyle = in.readInt();
        this.name = in.readString();
        this.breadCrumbTitleRes = in.readInt();
        this.breadCrumbShortTitleRes = in.readInt();
        this.breadCrumbTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.sharedElementFlag = in.readInt();
        this.breadCrumbShortTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    }

    /**
     * Decodes the array op by op, appending each op to the new record's doubly linked list and
     * counting numOp, then copies the saved metadata back.
     */
    public final BackStackRecord createRecord(FragmentManagerImpl fm) {
        BackStackRecord bse = new BackStackRecord(fm);
        int pos = 0;
        while (pos < this.data.length) {
            BackStackRecord.BackStackOp op = new BackStackRecord.BackStackOp();
            op.cmd = this.data[pos++];
            int fragmentIndex = this.data[pos++];
            if (fragmentIndex >= 0) {
                // Indices are resolved through fm.active, so the result depends on that list
                // holding the same fragments at these positions.
                op.fragment = fm.active.get(fragmentIndex);
            } else {
                op.fragment = null;
            }
            op.enterAnim = this.data[pos++];
            op.exitAnim = this.data[pos++];
            op.popEnterAnim = this.data[pos++];
            op.popExitAnim = this.data[pos++];
            int removedCount = this.data[pos++];
            // With a count of zero, op.removed stays null, which mirrors how the constructor
            // handled a null list.
            if (removedCount > 0) {
                op.removed = new ArrayList(removedCount);
                for (int j = 0; j < removedCount; j++) {
                    AppFragment r = fm.active.get(this.data[pos++]);
                    op.removed.add(r);
                }
            }
            if (bse.head == null) {
                bse.tail = op;
                bse.head = op;
            } else {
                op.prev = bse.tail;
                bse.tail.next = op;
                bse.tail = op;
            }
            // Each restored op ends with all four animations set to 0, so the values read above
            // are not kept on the op.
            op.enterAnim = 0;
            op.exitAnim = 0;
            op.popEnterAnim = 0;
            op.popExitAnim = 0;
            bse.numOp++;
        }
        bse.transition = this.transition;
        bse.transitionStyle = this.transitionStyle;
        bse.name = this.name;
        bse.breadCrumbTitleRes = this.breadCrumbTitleRes;
        // Set so the rebuilt record passes the addToBackStack check if it is saved again.
        bse.addToBackStack = true;
        bse.breadCrumbShortTitleRes = this.breadCrumbShortTitleRes;
        bse.breadCrumbTitle = this.breadCrumbTitle;
        bse.sharedElementFlag = this.sharedElementFlag;
        bse.breadCrumbShortTitle = this.breadCrumbShortTitle;
        bse.bumpBackStackNesting(1);
        return bse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly; reordering either side misreads
        // every later field.
        dest.writeIntArray(this.data);
        dest.writeInt(this.transition);
        dest.writeInt(this.transitionStyle);
        dest.writeString(this.name);
        dest.writeInt(this.breadCrumbTitleRes);
        dest.writeInt(this.breadCrumbShortTitleRes);
        // CharSequence titles go through the TextUtils helpers on both sides so their text spans
        // can travel in the parcel.
        TextUtils.writeToParcel(this.breadCrumbTitle, dest, 0);
        dest.writeInt(this.sharedElementFlag);
        TextUtils.writeToParcel(this.breadCrumbShortTitle, dest, 0);
    }
}
