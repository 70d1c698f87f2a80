// Stand-in for the support library's PagerAdapter, under the name the app's code uses; feeds the
// pager at.
package android.support.v4.h;

import android.view.View;
import android.view.ViewGroup;

public abstract class aa {

    /**
     * The pager showing this adapter's pages, told of every change.
     */
    at pager;

    /**
     * The number of pages (getCount)
     */
    public abstract int b();

    /**
     * The position of a page object returned by a(ViewGroup, int) after the data changed
     * (getItemPosition): -1 when unchanged, -2 when the page is gone.
     */
    public int a(Object object) {
        return -1;
    }

    /**
     * Shows the page at a position and returns its object (instantiateItem).
     */
    public abstract Object a(ViewGroup container, int position);

    /**
     * Hides the page with this object (destroyItem).
     */
    public abstract void a(ViewGroup container, int position, Object object);

    /**
     * Whether a child view of the pager belongs to a page object (isViewFromObject).
     */
    public abstract boolean a(View view, Object object);

    /**
     * Tells the pager that the pages changed (notifyDataSetChanged).
     */
    public void c() {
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
