/*
 * Renders one row of a form list. After inflation the row looks up its child views. bindForm can
 * be called again for each form the row shows, and sets the title, type icon, incomplete marker
 * and subtitle from the form's timestamps. The urgency state chosen during binding is kept in a
 * flag that onDraw reads to paint a coloured strip, whose rectangle onSizeChanged places on the
 * left edge, or on the right in right-to-left layouts. Relative times are computed against the
 * clock at bind time, so the text only changes when the row is bound again.
 */
package com.qualedex.naga.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualedex.babbage.model.Form;
import com.qualedex.naga.R;

import java.text.NumberFormat;
import java.util.Date;

public class FormListFormRow extends RelativeLayout {

	private TextView titleLabel;
	private TextView subtitleLabel;
	private ImageView typeIcon;
	private ImageView chevronIcon;
	private ImageView incompleteIcon;

	/**
	 * Strip width is in pixels; threshold is in seconds and is read only by isStale.
	 */
	private final int stripWidth = 20;
	private final double threshold = 0.5;

	private boolean isUrgent = false;
	private Paint urgencyPaint = new Paint();
	/**
	 * Starts with zero height; onSizeChanged gives it the row's real height before it is drawn.
	 */
	private Rect urgencyRect;


	public FormListFormRow(Context context, AttributeSet attrs) {
		super(context, attrs);

		urgencyPaint.setColor(getResources().getColor(R.color.form_list_row_urgency_color));
		urgencyRect = new Rect(0, 0, stripWidth, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// bindForm dereferences these views, so it must not be called before inflation has
		// finished.
		titleLabel 	 = (TextView) findViewById(R.id.form_list_form_row_label);
		subtitleLabel   = (TextView) findViewById(R.id.form_list_form_row_subtitle_label);
		typeIcon 	 = (ImageView) findViewById(R.id.form_list_form_type_icon);
		chevronIcon 	 = (ImageView) findViewById(R.id.form_list_chevron_icon);
		incompleteIcon   = (ImageView) findViewById(R.id.form_list_incomplete_icon);

		if (RtlHelper.isRightToLeft()) {
			titleLabel.setGravity(Gravity.RIGHT);
			subtitleLabel.setGravity(Gravity.RIGHT);
		}
	}

	public void bindForm(Form form) {
		// A null form leaves whatever the row showed before unchanged.
		if (form == null) return;

		boolean formIsDone = form.getCompletedAt() != null;
		titleLabel.setText(form.getName());

		if (formIsDone) {
			titleLabel.setTextColor(this.getResources().getColor(R.color.list_light_text));
			titleLabel.setContentDescription(form.getName());
			incompleteIcon.setVisibility(View.INVISIBLE);
			chevronIcon.setVisibility(View.INVISIBLE);

		} else {
			chevronIcon.setVisibility(View.VISIBLE);
			titleLabel.setTextColor(this.getResources().getColor(R.color.list_dark_text));

			// The incomplete marker needs both a start time and isStale; a form that has never
			// been started is labelled new.
			if (form.getStartedAt() != null && isStale(form)) {
				incompleteIcon.setVisibility(View.VISIBLE);
				incompleteIcon.setContentDescription("form_list_incomplete_icon");
				titleLabel.setContentDescription(form.getName() + "(Started)");
			} else {
				incompleteIcon.setVisibility(View.INVISIBLE);
				titleLabel.setContentDescription(form.getName() + "(New)");
			}
		}

		if (form.isAnytime()) {
			typeIcon.setImageResource((formIsDone) ? R.drawable.completed_anytime_form_icon : R.drawable.anytime_form_icon);
			typeIcon.setContentDescription((formIsDone) ? "completed_anytime_form_icon" : "anytime_form_icon");

		} else {
			typeIcon.setImageResource((formIsDone) ? R.drawable.completed_scheduled_form_icon : R.drawable.scheduled_form_icon);
			typeIcon.setContentDescription((formIsDone) ? "completed_scheduled_form_icon" : "scheduled_form_icon");
		}

		// updateUrgencyState sets the subtitle's colour and description, while updateSubtitle sets
		// its text and visibility.
		updateUrgencyState(form);
		updateSubtitle(form);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (RtlHelper.isRightToLeft()) {
			// With w = 300 the strip covers x from 280 to 300, the trailing 20 pixels.
			urgencyRect.set(w - stripWidth, 0, w, h);
		} else {
			urgencyRect.set(0, 0, stripWidth, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isUrgent)
			canvas.drawRect(urgencyRect, urgencyPaint);
	}

	/**
	 * Urgent only while the form is due soon and not yet completed, so a finished form never shows
	 * the strip.
	 */
	private void updateUrgencyState(Form form) {
		if (isDueSoon(form) && (form.getCompletedAt() == null)) {
			isUrgent = true;
			subtitleLabel.setTextColor(getResources().getColor(R.color.form_list_row_urgency_color));
			subtitleLabel.setContentDescription("Due soon");
		} else {
			isUrgent = false;
			subtitleLabel.setTextColor(getResources().getColor(R.color.list_light_text));
			subtitleLabel.setContentDescription(null);
		}
		// The strip is drawn in onDraw, so a recycled row is redrawn for the new form's urgency.
		invalidate();
	}

	private void updateSubtitle(Form form) {
		String description = "";

		if (form.getCompletedAt() != null) {
			description = describeCompletion(form);
		}
		else if (form.getCloseAt() != null && !form.isAnytime()) {
			description = describeDueTime(form);
		}
		else if (form.getStartedAt() != null && isStale(form)) {
			description = this.getResources().getString(R.string.form_list_incomplete_label);
		}
		else if (form.isAnytime() && form.getMostRecentAnytimeCompletion() != null) {
			description = describeCompletion(form);
		}

		subtitleLabel.setText(description);

    		if(description.isEmpty())
			subtitleLabel.setVisibility(View.GONE);
		else
			subtitleLabel.setVisibility(View.VISIBLE);
	}

	private boolean isStale(Form form) {
		// The division runs in long arithmetic before the result becomes a double, so elapsed time
		// is whole seconds: 999 ms gives 0 (not stale), 1499 ms gives 1 (stale).
		double startedElapsed = (System.currentTimeMillis() - form.getStartedAt().getTime()) / 1000;
		return startedElapsed > threshold;
	}


	private String describeDueTime(Form form) {
		double hoursTillClose = hoursUntil(form.getCloseAt());
		int labelId;
		String countStr = "";

		// Examples: 0.75 hours gives 45 minutes, 5.9 hours gives 5 hours, and 30 hours shows the
		// close date.
		if (hoursTillClose < 1) {
			int minutesTillClose = (int)Math.floor(hoursTillClose * 60);
			countStr += NumberFormat.getInstance().format(minutesTillClose);
			labelId = (minutesTillClose == 1) ? R.string.form_list_form_due_minute_label : R.string.form_list_form_due_minutes_label;
		}
		else if (hoursTillClose < 24) {
			int hoursToClose = (int)Math.floor(hoursTillClose);
			countStr += NumberFormat.getInstance().format(hoursToClose);
			labelId = (hoursToClose == 1) ? R.string.form_list_form_due_hour_label : R.string.form_list_form_due_hours_label;
		}
		else {
			labelId = R.string.form_list_form_due_label;
			countStr += DateFormat.getDateFormat(getContext()).format(form.getCloseAt());
		}

		return getResources().getString(labelId, countStr);
	}

	private String describeCompletion(Form form) {
		Date completedAt = form.getCompletedAt();
		int labelId = R.string.form_list_completed_label;

		// Reached only from the last branch of updateSubtitle, which has already checked that the
		// anytime form has a most recent completion.
		if (form.isAnytime() && form.getCompletedAt() == null) {
			labelId  = R.string.form_list_last_completed_label;
			completedAt = form.getMostRecentAnytimeCompletion().getCompletedAt();
		}

		double completedHoursAgo = elapsedHours(completedAt);
		String formattedCompletedAt;

		if (completedHoursAgo < 1) {
			int completedMinutesAgo = (int)Math.floor(completedHoursAgo * 60);
			// A completion time later than the current clock would give a negative count, so it is
			// shown as 0 minutes.
			if (completedMinutesAgo < 0) completedMinutesAgo = 0;
			int minutesAgoId = (completedMinutesAgo == 1) ? R.string.form_list_minute_ago_label : R.string.form_list_minutes_ago_label;
			formattedCompletedAt = NumberFormat.getInstance().format(completedMinutesAgo);
			formattedCompletedAt = getResources().getString(minutesAgoId, formattedCompletedAt);
		}
		else if (completedHoursAgo < 24) {
			int completedHoursAgoInt = (int)Math.floor(completedHoursAgo);
			int hoursAgoId = (completedHoursAgoInt == 1) ? R.string.form_list_hour_ago_label : R.string.form_list_hours_ago_label;
			formattedCompletedAt = NumberFormat.getInstance().format(completedHoursAgoInt);
			formattedCompletedAt = getResources().getString(hoursAgoId, formattedCompletedAt);
		}
		else {
			formattedCompletedAt = DateFormat.getDateFormat(getContext()).format(completedAt);
		}

		return getResources().getString(labelId, formattedCompletedAt);
	}

	private double elapsedHours(Date earlier) {
		// 3600000 is the number of milliseconds in an hour.
		return (double)((new Date()).getTime() - earlier.getTime()) / 3600000;
	}

	private double hoursUntil(Date later) {
		return (double) (later.getTime() - (new Date()).getTime()) / 3600000;
	}

	private boolean isDueSoon(Form form) {
		if (form.getCloseAt() == null || form.getOpenAt() == null || form.isAnytime()) return false;

		// Compares the time left with the full open window. For a 10-hour window with 50 minutes
		// left, 0.83 / 10 = 0.083, which is below 0.1 and so urgent. After closeAt the remaining
		// time is negative, so the ratio also counts as due soon.
		double open = form.getCloseAt().getTime() - form.getOpenAt().getTime();
		double due  = form.getCloseAt().getTime() - (new Date()).getTime();

		return (due / open) < 0.1;
	}
}
