// Stand-in for the support library's ViewPager; a small ViewGroup that shows one page at a time.
package android.support.v4.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * On every change, each page but the current one is shown through the adapter and hidden again at
 * once, so that every page exists and only the current one is visible; then the current page is
 * shown. The current page fills the pager; other children are not laid out. There is no scrolling:
 * a horizontal swipe turns to the next or previous page at once.
 */
public class ViewPager extends ViewGroup {

    private PagerAdapter adapter;
    private int currentItem;
    /**
     * What the adapter returned for the current page, or null while there are no pages.
     */
    private Object currentPage;
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private final int touchSlop;
    private float downX;
    private float downY;

    /**
     * This stub has only the two-argument constructor; the support library also has
     * ViewPager(Context) for making a pager in code.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        // The pages of a previous adapter are neither destroyed nor unlinked from this pager here,
        // unlike the support library, which destroys them and clears the old adapter's link before
        // taking the new one.
        this.adapter = adapter;
        adapter.pager = this;
        currentItem = 0;
        currentPage = null;
        populate();
    }

    /**
     * Every page is kept (shown or hidden), so any limit is met.
     */
    public void setOffscreenPageLimit(int limit) {
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the page at item, kept within the pages. The listeners hear of it only when the
     * current page changes, after the page has been shown.
     */
    public void setCurrentItem(int item) {
        int count = (adapter == null) ? 0 : adapter.getCount();
        item = Math.max(0, Math.min(item, count - 1));
        if (item != currentItem) {
            currentItem = item;
            populate();
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    /**
     * Pages turn at once.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItem(item);
    }

    /**
     * Listeners can only be added in this stub; the support library also has
     * removeOnPageChangeListener and clearOnPageChangeListeners.
     */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    void dataSetChanged() {
        // The page shown has left the adapter: it is hidden, and the page now at its position is
        // shown.
        if (currentPage != null && adapter.getItemPosition(currentPage) == -2) {
            adapter.destroyItem(this, currentItem, currentPage);
            currentPage = null;
        }
        int item = currentItem;
        currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
        populate();
        if (item != currentItem) {
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
                listener.onPageSelected(currentItem);
            }
        }
    }

    private void populate() {
        int count = adapter.getCount();
        for (int position = 0; position < count; position++) {
            if (position != currentItem) {
                adapter.destroyItem(this, position, adapter.instantiateItem(this, position));
            }
        }
        currentPage = (count > 0) ? adapter.instantiateItem(this, currentItem) : null;
        adapter.setPrimaryItem(this, currentItem, currentPage);
        adapter.finishUpdate(this);
        requestLayout();
    }

    private boolean isCurrentPage(View child) {
        return child.getVisibility() != GONE && currentPage != null && adapter.isViewFromObject(child, currentPage);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isCurrentPage(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isCurrentPage(child)) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Takes over the touches once they move sideways further than they move up or down.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float distanceX = Math.abs(event.getX() - downX);
            return distanceX > touchSlop && distanceX > Math.abs(event.getY() - downY);
        }
        return false;
    }

    /**
     * A swipe to the left turns to the next page, a swipe to the right to the previous one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float distanceX = event.getX() - downX;
            if (Math.abs(distanceX) > touchSlop) {
                setCurrentItem(currentItem + (distanceX < 0 ? 1 : -1));
            }
        }
        return true;
    }

    /**
     * Keeps the current page across the activity's recreation.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("currentItem", currentItem);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        // With no adapter set yet, the count is 0, so the saved item is clamped to 0 and lost. The
        // support library keeps the restored position until an adapter is set.
        setCurrentItem(bundle.getInt("currentItem"));
    }

    /**
     * Hears of page changes.
     */
    public interface OnPageChangeListener {
        /**
         * Not called here, since pages turn without scrolling.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /**
         * The current page changed to position.
         */
        void onPageSelected(int position);

        /**
         * Not called here, since pages turn without scrolling.
         */
        void onPageScrollStateChanged(int state);
    }

    /**
     * A listener that does nothing, to override in part.
     */
    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
