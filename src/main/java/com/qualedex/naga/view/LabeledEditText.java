package com.qualedex.naga.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;

/**
 * EditText that draws its hint as a label over the top border line, on a white patch that cuts
 * through the border.
 */
public class LabeledEditText extends EditText
{
	private Paint borderPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	private Rect textBounds = new Rect();
	private RectF borderRect = new RectF();
	private RectF backgroundRect = new RectF();
	
	private int borderNormalColor;
	private int borderHighlightColor;
	
	private boolean highlighted;
	private boolean initialized;
	
	private CharSequence savedHint;
	private boolean hintShown;
	private boolean hideHintForRTL;
	
	private ValueAnimator hintAnimator;

	public LabeledEditText(Context context)
	{
		super(context);
		init(context, null);
	}
	
	public LabeledEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public LabeledEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		setBackgroundResource(R.drawable.labeled_edit_text_background);
		
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		borderPaint.setAntiAlias(true);
		
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, dm));
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setColor(Color.WHITE);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledEditText);
		try
		{
			// The indices 0, 1 and 2 follow the order of the attributes in
			// R.styleable.LabeledEditText.
			borderNormalColor = a.getColor(0, Color.BLACK);
			borderHighlightColor = a.getColor(1, getResources().getColor(R.color.red_highlight));
			highlighted = a.getBoolean(2, false);
		}
		finally
		{
			a.recycle();
		}
		
		updateColors();
		// This runs with zero duration, so the label starts fully transparent when the text is
		// empty and opaque otherwise.
		animateTextAlpha(false);
		// Field initializers run only after the EditText constructor returns. onTextChanged can
		// fire before that, so it is ignored until init finishes.
		initialized = true;
	}

	public int getBorderNormalColor()
	{
		return borderNormalColor;
	}

	public void setBorderNormalColor(int borderNormalColor)
	{
		this.borderNormalColor = borderNormalColor;
		updateColors();
	}

	public int getBorderHighlightColor()
	{
		return borderHighlightColor;
	}

	public void setBorderHighlightColor(int borderHighlightColor)
	{
		this.borderHighlightColor = borderHighlightColor;
		updateColors();
	}

	public void setBorderHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
		updateColors();
		updateContentDescription();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		if(initialized)
		{
		    // The label fades only when the view is on screen. Otherwise it jumps straight to its
		    // end alpha.
		    animateTextAlpha(isShown());

			// In this mode the hint is shown only while there is text. hintShown keeps setHint
			// from being called on every keystroke.
			if (isHideHintForRTL() && RtlHelper.isRightToLeft())
			{
				if (text.length() > 0)
				{
					if (!hintShown)
					{
						setHint(savedHint);
						hintShown = true;
					}
				}
				else
				{
					if (hintShown)
					{
						setHint("");
						hintShown = false;
					}
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		String hint = getHint() == null ? "" : getHint().toString();
		
		if (isHideHintForRTL() && RtlHelper.isRightToLeft())
		{
			// In this mode getHint may be "", so the label is drawn from the hint saved in
			// setHideHintForRTL.
			hint = savedHint == null ? "" : savedHint.toString();
		}

		textPaint.getTextBounds(hint, 0, hint.length(), textBounds);

		// conversion from dp to pixels
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		float xHintOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm);
		float yHintOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm);

		// Dropping the border by half the label height runs the top line through the label's
		// middle. For a 16px label, the line sits 8px down plus the stroke inset.
		float borderTop = textBounds.height() / 2 + yHintOffset;
		float borderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);

		float borderInset = borderPaint.getStrokeWidth();
		// The rectangle is inset by the stroke width so the stroke is not clipped at the view
		// edges.
		borderRect.set(borderInset, borderTop + borderInset, getWidth() - borderInset, getHeight() - borderInset);

		canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint);

		float xPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);

		// The patch is the label width plus 4dp on each side.
		float backgroundWidth = textBounds.width() + (2 * xPadding);

		// the x/y coordinates are relative to the top-left corner of the view, not the parent view
		if (RtlHelper.isRightToLeft())
		{
			backgroundRect.set(getWidth() - backgroundWidth, 0, getWidth(), textBounds.height());
			backgroundRect.offset(-xHintOffset, yHintOffset);
		}
		else
		{
			backgroundRect.set(0, 0, backgroundWidth, textBounds.height());
			backgroundRect.offset(xHintOffset, yHintOffset);
		}

		canvas.drawRect(backgroundRect, backgroundPaint);

		// The text baseline is the bottom of the background patch.
		canvas.drawText(hint, xPadding + backgroundRect.left, backgroundRect.top + backgroundRect.height(), textPaint);
	}
	
	private void updateColors()
	{
		int color = highlighted ? borderHighlightColor : borderNormalColor;
		
		borderPaint.setColor(color);
		
		// setColor overwrites alpha, so the current fade level is carried over.
		int alpha = textPaint.getAlpha();
		textPaint.setColor(color);
		textPaint.setAlpha(alpha);
		
		invalidate();
	}
	
	private void updateContentDescription()
	{
		CharSequence description = getHint();
		
		if(highlighted)
			description = description + " highlighted";
		
		setContentDescription(description);
	}
	
	private void animateTextAlpha(boolean animate)
	{
		// A running fade is cancelled first so two animators never set the alpha at once.
		if (hintAnimator != null)
		{
			hintAnimator.cancel();
		}
		
		final int alpha = textPaint.getAlpha();
		final int endAlpha = (getText().length() == 0) ? 0 : 255;
		if (endAlpha != alpha)
		{
			hintAnimator = ValueAnimator.ofInt(alpha, endAlpha);
			hintAnimator.setDuration(animate ? 100 : 0);	
			hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					int intValue = (Integer) animation.getAnimatedValue(); 
					textPaint.setAlpha(intValue);
					// The patch fades with the label, so with empty text the border is drawn
					// unbroken.
					backgroundPaint.setAlpha(intValue);
					invalidate();
				}
			});
			hintAnimator.start();
		}
	}

	public boolean isHideHintForRTL()
	{
		return hideHintForRTL;
	}

	public void setHideHintForRTL(boolean hideHintForRTL)
	{
		this.hideHintForRTL = hideHintForRTL;

		if (this.hideHintForRTL && RtlHelper.isRightToLeft())
		{
			// Only the hint present at this call is saved. Set the hint before enabling this mode.
			savedHint = getHint();
			setHint("");
			hintShown = false;
		}
	}
}
