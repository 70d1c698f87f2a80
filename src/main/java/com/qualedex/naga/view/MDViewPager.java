package com.qualedex.naga.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.h.at;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qualedex.naga.R;

/**
 * A pager whose swiping can be turned off with attribute index 0 (default true) or
 * setSwipingEnabled.
 */
public class MDViewPager extends at
{
	private boolean swipingEnabled;

	public MDViewPager(Context context)
	{
		this(context, null);
	}

	public MDViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MDViewPager);
		try
		{
			swipingEnabled = a.getBoolean(0, true);
		}
		finally
		{
			a.recycle();
		}
	}

	public void setSwipingEnabled(boolean swipingEnabled)
	{
		this.swipingEnabled = swipingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if(swipingEnabled)
		{
			return super.onInterceptTouchEvent(event);
		}

		// When swiping is off, touches are neither intercepted nor consumed, so children still
		// receive them and swipes do not change the page.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(swipingEnabled)
		{
			return super.onTouchEvent(event);
		}

		return false;
	}
}
