// Stand-in for the support library's FragmentPagerAdapter; keeps the pages in the platform
// FragmentManager of the activity.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Each page is a fragment added to the pager's container once, tagged with the container and its
 * position. A page that leaves the screen is hidden, not removed, so every page stays in the
 * FragmentManager and comes back from it, in order, after the activity is recreated. A page found
 * there under its tag is shown again instead of asking getItem for a new one.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final android.app.FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentPagerAdapter(FragmentManager manager) {
        fragmentManager = manager.fragmentManager;
    }

    /**
     * The fragment for a page
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The tag is built from the container id and position, unlike the support library, which
        // uses an "android:switcher:" prefix and getItemId.
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = (Fragment) fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            fragment = getItem(position);
            // A new page is not the one the user sees until setPrimaryItem says so.
            fragment.setUserVisibleHint(false);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The page is hidden here, so its fragment keeps its view; the support library detaches
        // the page instead, which destroys that view.
        transaction.hide((android.app.Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }

    /**
     * Tells the fragments when the page the user sees changes: setUserVisibleHint(false) to the
     * page left, setUserVisibleHint(true) to the page shown.
     */
    @Override
    protected void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != primaryItem) {
            if (primaryItem != null) {
                // Only the user-visible hint changes here; the support library also sets the
                // fragments' menu visibility.
                primaryItem.setUserVisibleHint(false);
            }
            primaryItem = (Fragment) object;
            if (primaryItem != null) {
                primaryItem.setUserVisibleHint(true);
            }
        }
    }

    /**
     * Runs the queued adds, shows and hides at once, so a page's view exists before the pager
     * reports the page as selected. Before the pager is in a window, while the activity starts, they
     * are only committed: the platform runs them itself after onCreate, once the pages it restored
     * with the activity have their views (its transitions fail on a restored page without one).
     */
    @Override
    protected void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            if (container.isAttachedToWindow()) {
                fragmentManager.executePendingTransactions();
            }
        }
    }
}
