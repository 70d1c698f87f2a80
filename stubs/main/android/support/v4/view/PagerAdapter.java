// Stand-in for the support library's PagerAdapter; feeds the ViewPager stand-in.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * instantiateItem and destroyItem are abstract in this stub; in the support library they have
 * defaults that throw UnsupportedOperationException when they are not overridden.
 */
public abstract class PagerAdapter {

    /**
     * The pager showing this adapter's pages, told of every change.
     */
    ViewPager pager;

    public abstract int getCount();

    /**
     * The position of a page object returned by instantiateItem after the data changed: -1 when
     * unchanged, -2 when the page is gone.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * Shows the page at a position and returns its object.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Hides the page with this object.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Whether a child view of the pager belongs to a page object.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Tells the pager that the pages changed.
     */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    /**
     * Called by the pager with the object of the page it shows.
     */
    protected void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Called by the pager when it has finished showing and hiding pages.
     */
    protected void finishUpdate(ViewGroup container) {
    }
}
