// Stand-in for the support library's FragmentManager, the type that getSupportFragmentManager()
// returns; bridges to android.app.FragmentManager.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    /**
     * The platform manager that does the work; the pager adapter adds and shows pages through it.
     */
    final android.app.FragmentManager fragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The fragments added to the activity, in the order they were added.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (android.app.Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof Fragment) {
                fragments.add((Fragment) fragment);
            }
        }
        return fragments;
    }
}
