/*
 * Captures an AppFragment's class name, index, container and id, tag, flags and arguments so they
 * can be written to a Parcel and the fragment rebuilt later. One constructor copies these from a
 * live fragment and leaves savedState null; the other reads them back in the exact order
 * writeToParcel writes them, with booleans stored as 1 or 0 and arguments and saved state stored
 * as Bundles. restore creates the fragment at most once per state object through
 * AppFragment.instantiate. It then copies the stored fields onto the fragment and attaches it to
 * the activity's fragment manager.
 */
package app.stitch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

final class FragmentState implements Parcelable {
    
    private String className;
    private int index;
    private boolean hidden;
    private int containerId;
    private int fragmentId;
    private String tag;
    private boolean detached;
    private boolean userVisibleHint;
    private Bundle arguments;
    
    /**
     * Filled only from a parcel; restore hands it to the rebuilt fragment as savedFragmentState.
     */
    Bundle savedState;
    /**
     * Set by restore and returned as-is by later restore calls, so one state object yields one
     * fragment instance.
     */
    AppFragment fragment;
    
    public FragmentState(AppFragment frag) {
        className = frag.getClass().getName();
        index = frag.index;
        hidden = frag.hidden;
        containerId = frag.containerId;
        fragmentId = frag.fragmentId;
        tag = frag.tag;
        detached = frag.detached;
        userVisibleHint = frag.userVisibleHint;
        arguments = frag.arguments;
    }
    
    /**
     * Booleans were written as 1 or 0, so any nonzero int reads back as true.
     */
    public FragmentState(Parcel in) {
        className = in.readString();
        index = in.readInt();
        hidden = in.readInt() != 0;
        containerId = in.readInt();
        fragmentId = in.readInt();
        tag = in.readString();
        detached = in.readInt() != 0;
        userVisibleHint = in.readInt() != 0;
        arguments = in.readBundle();
        savedState = in.readBundle();
    }
    
    public AppFragment restore(FragmentActivity activity, AppFragment parent) {
        // A second restore call returns the cached fragment without re-applying arguments or saved
        // state.
        if (fragment != null) {
            return fragment;
        }
        
        if (arguments != null) {
            // Bundles read from a parcel need the app's class loader to unpack app-defined
            // Parcelable values they hold.
            arguments.setClassLoader(activity.getClassLoader());
        }
    
        fragment = AppFragment.instantiate(activity, className, arguments);
        
        if (savedState != null) {
            savedState.setClassLoader(activity.getClassLoader());
            fragment.savedFragmentState = savedState;
        }
        
        // The flags and ids are copied after instantiate, and active is forced to true because the
        // fragment is being brought back into use.
        fragment.setIndex(index, parent);
        fragment.hidden = hidden;
        fragment.active = true;
        fragment.containerId = containerId;
        fragment.fragmentId = fragmentId;
        fragment.tag = tag;
        fragment.detached = detached;
        fragment.userVisibleHint = userVisibleHint;
        // The fragment is tied to the fragment manager of the activity passed in, not to anything
        // stored in the parcel.
        fragment.fragmentManager = activity.mFragments;
        
        return fragment;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeInt(index);
        // Booleans go out as 1 or 0 ints, which the parcel constructor turns back into booleans.
        dest.writeInt(hidden ? 1 : 0);
        dest.writeInt(containerId);
        dest.writeInt(fragmentId);
        dest.writeString(tag);
        dest.writeInt(detached ? 1 : 0);
        dest.writeInt(userVisibleHint ? 1 : 0);
        dest.writeBundle(arguments);
        dest.writeBundle(savedState);
    }
    
    public static final Parcelable.Creator<FragmentState> CREATOR = new Parcelable.Creator<FragmentState>() {
        @Override
        public FragmentState createFromParcel(Parcel source) {
            return new FragmentState(source);
        }
        
        @Override
        public FragmentState[] newArray(int size) {
            return new FragmentState[size];
        }
    };
}
