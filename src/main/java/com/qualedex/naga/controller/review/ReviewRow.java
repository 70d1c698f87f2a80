/*
 * Base class for review list rows: holds the field shown in a row and fills an optional header
 * label and an optional question label from it. Both label views stay null unless a subclass
 * assigns them, and every method here skips a null view.
 */
package com.qualedex.naga.controller.review;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualedex.babbage.model.Field;
import com.qualedex.naga.controller.RtlHelper;

abstract class ReviewRow<T extends Field> extends RelativeLayout
{
	protected T field;
	protected TextView headerView;
	protected TextView contentView;
	
	public ReviewRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// In right-to-left mode, only label views already assigned when inflation finishes are
		// aligned right.
		if(RtlHelper.isRightToLeft())
		{
			//header label
			if(headerView != null)
				headerView.setGravity(Gravity.RIGHT);
			
			//question label
			if(contentView != null)
				contentView.setGravity(Gravity.RIGHT);
		}
	}
	
	void setField(T field)
	{
		this.field = field;
		
		if(headerView != null)
			RtlHelper.setFormattedTextOrHide(headerView, field.getHeader(), true);
		
		if(contentView != null)
		{
			// The question text is the field number, a space, then the label; number "3" and label
			// "Pain" give "3 Pain", and a null or empty number gives just the label.
			StringBuilder sb = new StringBuilder();
			String fieldNumber = field.getFieldNumber();
			
			if(fieldNumber!=null && fieldNumber.length()!=0)
				sb.append(fieldNumber).append(' ');
			
			sb.append(field.getLabel());
			RtlHelper.setFormattedTextOrHide(contentView, sb.toString(), false);
		}
	}
	
	void setHeaderVisible(boolean visible)
	{
		if(headerView != null)
		{
			// GONE rather than INVISIBLE, so a hidden header takes no space in the row.
			headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
