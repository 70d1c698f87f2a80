package com.qualedex.naga.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Wraps the existing child content view in a scroll container if it is not a list view,
 * and tracks whether there is more content below the visible area.
 */
public class ScrollingNoticeLayout extends RelativeLayout {
    /**
     * Receives onStateChanged after every recheck, even when showNotice did not change.
     */
    private NoticeListener noticeListener;
    private boolean showNotice = false;
    /**
     * The container of the most recently added child, either the ListView itself or the wrapping
     * NoticeScrollView. Each added child replaces it.
     */
    private ViewGroup scrollContainer;

    public ScrollingNoticeLayout(Context context) {
        this(context, null);
    }

    public ScrollingNoticeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScrollingNoticeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(NoticeListener listener) {
        this.noticeListener = listener;
    }

    /**
     * The other addView overloads and XML inflation all reach this one, so every child is either a
     * ListView or gets wrapped.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof ListView) {
            scrollContainer = ((ListView) child);
            ((ListView) child).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    updateNotice();
                }
            });
        } else {

            // In functional test builds, add an invisible marker text view at the bottom of the content
            if ("playStore".equals("functionalTests") && child instanceof RelativeLayout) {
                RelativeLayout content = (RelativeLayout) child;
                TextView text = new TextView(getContext());
                text.setText("bottomInvisibleView");
                text.setTextColor(getContext().getResources().getColor(android.R.color.transparent));
                RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                markerParams.addRule(ALIGN_PARENT_BOTTOM);
                content.addView(text, markerParams);
            }
            // The child is as wide as the layout and as tall as its content, so it can overflow
            // and scroll. The wrapper is added with the original params.
            scrollContainer = new NoticeScrollView(getContext());
            scrollContainer.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            child = scrollContainer;
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateNotice();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateNotice();
    }

    /**
     * Rechecked after each size change, layout and scroll. Before a child is added there is no
     * scrollContainer, and the content counts as fully visible.
     */
    private void updateNotice() {
        this.showNotice = !isAtBottom();
        if (noticeListener != null) {
            noticeListener.onStateChanged();
        }
    }


    public boolean getShowNotice() {
        return showNotice;
    }

    /**
     * With no container or no children the content counts as fully visible.
     */
    private boolean isAtBottom() {
        boolean atBottom = false;
        int childCount = scrollContainer == null ? 0 : scrollContainer.getChildCount();
        if (childCount == 0) {
            atBottom = true;
        } else {
            View firstChild = scrollContainer.getChildAt(0);
            View lastChild = scrollContainer.getChildAt(childCount - 1);

            // At the bottom when the visible window, scroll plus height plus first child's top,
            // reaches the last child's bottom. For example, bottom 1200, scrollY 400, height 800
            // and top 0 gives 0. For a ListView the children are only the rows on screen, so it is
            // not at the bottom while rows after them remain.
            if (scrollContainer instanceof ListView
                    && ((ListView) scrollContainer).getLastVisiblePosition() < ((ListView) scrollContainer).getCount() - 1) {
                atBottom = false;
            } else if (lastChild.getBottom() - (scrollContainer.getScrollY() + scrollContainer.getHeight() + firstChild.getTop()) <= 0 ) {
                atBottom = true;
            } else if (lastChild.getBottom() == scrollContainer.getHeight()) {
                atBottom = true;
            }
        }
        return atBottom;
    }

    private class NoticeScrollView extends ScrollView {

        public NoticeScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            updateNotice();
            super.onScrollChanged(l, t, oldl, oldt);
        }

        /**
         * Reports focus as handled without passing it on, so the scroll view never moves focus
         * into a child when it receives focus itself.
         */
        @Override
        protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            return true;
        }
    }

    public interface NoticeListener {
        void onStateChanged();
    }
}
