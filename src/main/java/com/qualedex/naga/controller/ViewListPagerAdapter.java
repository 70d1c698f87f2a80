package com.qualedex.naga.controller;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class to wrap a list of views as an adapter for a ViewPager.
 */
class ViewListPagerAdapter extends PagerAdapter {
    /**
     * Each page is the view itself. A page's position is its index in this list.
     */
    private List<View> views = new ArrayList<>();

    public ViewListPagerAdapter(View... views) {
        for (View view : views) {
            this.views.add(view);
        }
    }

    protected void addView(View view) {
        this.views.add(view);
    }

    protected void insertView(View view, int location)
    {
        this.views.add(location, view);
    }

    protected void removeView(View view)
    {
        this.views.remove(view);
    }

    protected void clearViews()
    {
        this.views.clear();
    }

    // Page count
    @Override
    public int getCount() {
        return this.views.size();
    }

    // Position of a page; -2 when the view is no longer in the list
    @Override
    public int getItemPosition(Object object) {
        // Positions follow the list order, so insertView or removeView shifts every later page.
        int index = this.views.indexOf(object);
        return (index == -1) ? -2 : index;
    }

    // Shows the page at the given position
    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        View view = this.views.get(position);
        // The view is not added to parent here. Only its visibility changes.
        view.setVisibility(View.VISIBLE);
        return view;
    }

    // Hides a page that leaves the pager
    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        View view = (View)object;
        view.setVisibility(View.GONE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is matched by identity with the view returned when it was shown.
        return view == object;
    }
}
