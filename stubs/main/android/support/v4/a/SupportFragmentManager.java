// Stand-in for the support library's FragmentManager, the type that l.e() returns (the app's code
// never names it); bridges to android.app.FragmentManager.
package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class SupportFragmentManager {

    /**
     * The platform manager that does the work; the pager adapter t adds and shows pages through it.
     */
    final FragmentManager fragmentManager;

    SupportFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The fragments added to the activity, in the order they were added (getFragments).
     */
    public List<k> c() {
        List<k> fragments = new ArrayList<k>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof k) {
                fragments.add((k) fragment);
            }
        }
        return fragments;
    }
}
