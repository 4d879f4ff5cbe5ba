/*
 * A stand-in for the support library's FragmentActivity: an Activity whose fragment manager
 * (mFragments) is reachable from app.stitch, which the served library's package-private field is
 * not.
 */
package android.support.v4.app;

import android.app.Activity;

import app.stitch.FragmentManagerImpl;

public class FragmentActivity extends Activity {
    /**
     * This activity passes none of its lifecycle calls on to mFragments, unlike the library's
     * FragmentActivity, which drives its fragments through them.
     */
    public final FragmentManagerImpl mFragments = new FragmentManagerImpl();
}
