/*
 * Shows a ScaleField as a scale with numbered ends and midpoint, and writes the subject's pick
 * back into the field. onCreateView inflates the layout, finds the views and attaches a listener
 * that shows each new scale value, stores it with setSubjectResponse and calls
 * notifyResponseChanged. bindField fills the labels and configures scaleView through the views
 * found in onCreateView, so it has to run after it; it copies the range, styles and any saved
 * response into them. In a right-to-left locale, label gravities are set and the whole view is
 * mirrored before it is returned.
 */
package com.qualedex.naga.controller.field;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualedex.babbage.model.ScaleField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScaleView;
import com.qualedex.naga.view.ScrollingNoticeLayout;

public class BoxScaleFieldFragment extends BaseFieldFragment<ScaleField> {

	private TextView                  subtitleLabel;
	private TextView                  minDescriptionLabel;
	private TextView                  minLabel;
	private TextView                  midLabel;
	private TextView                  maxLabel;
	private TextView                  maxDescriptionLabel;
	/**
	 * Package-private, unlike the labels above, so code in the same package can reach the scale
	 * and the response label.
	 */
	ScaleView                         scaleView;
	TextView                          responseLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.vas_box_scale_field_fragment, container, false);

		headerView = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_header);
		labelView = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_label);
		scrollingNotice = (ScrollingNoticeLayout) fragmentView.findViewById(R.id.scrolling_notice_layout);
		responseLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_response_label);
		subtitleLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_subtitle);
		scaleView = (ScaleView) fragmentView.findViewById(R.id.vas_box_scale_field_scale);
		minDescriptionLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_min_description);
		minLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_min_label);
		midLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_mid_label);
		maxLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_max_label);
		maxDescriptionLabel = (TextView) fragmentView.findViewById(R.id.vas_box_scale_field_max_description);

		// On each move of the scale, the shown number changes first, then the stored response, and
		// listeners are notified only once the response is stored.
		scaleView.setValueChangeListener(new ScaleView.ValueChangeListener() {
			@Override
			public void onValueChanged(ScaleView view, Integer oldValue, Integer newValue) {
				responseLabel.setText(String.valueOf(newValue));
				field.setSubjectResponse(newValue);
				notifyResponseChanged();
			}
		});

		// Gravity uses absolute LEFT and RIGHT rather than START and END, and is set before the
		// whole view is passed to flipHorizontally.
		if(RtlHelper.isRightToLeft()) {
			maxDescriptionLabel.setGravity(Gravity.RIGHT);
			minDescriptionLabel.setGravity(Gravity.RIGHT);
			maxLabel.setGravity(Gravity.TOP|Gravity.LEFT);
			midLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			minLabel.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			RtlHelper.flipHorizontally(fragmentView);

		}

		return fragmentView;
	}

	@Override
	public void bindField(ScaleField field) {
		String subtitle = field.getSubtitle();
		String leftTitle = field.getMinimumLabel();
		String rightTitle = field.getMaximumLabel();

		RtlHelper.setFormattedText(minDescriptionLabel, leftTitle);
		RtlHelper.setFormattedText(subtitleLabel, subtitle);
		RtlHelper.setFormattedText(minLabel, String.valueOf(field.getMinimumResponse()));
		// Adds half the range, by integer division, to the minimum: 0 to 9 shows 4, 1 to 10 shows 5.
		RtlHelper.setFormattedText(midLabel, String.valueOf(field.getMinimumResponse() + (field.getMaximumResponse() - field.getMinimumResponse()) / 2));
		RtlHelper.setFormattedText(maxLabel, String.valueOf(field.getMaximumResponse()));
		RtlHelper.setFormattedText(maxDescriptionLabel, rightTitle);

		// The scale gets the same minimum and maximum that the end and mid labels show, so the
		// numbers under the scale match its ends.
		scaleView.setMinimumValue(field.getMinimumResponse());
		scaleView.setMaximumValue(field.getMaximumResponse());
		scaleView.setBarStyle(field.getBarStyle());
		scaleView.setMarkerStyle(field.getMarkerStyle());
		Integer value = field.getSubjectResponse();
		// With no saved response, the label is cleared by passing null, and that null also goes to
		// scaleView.setValue.
		responseLabel.setText(value != null ? String.valueOf(value) : null);
		scaleView.setValue(value);
		// Each end title and the subtitle is paired with an empty string in the description data.
		scaleView.setScaleDescriptionData(leftTitle, "", rightTitle, "", subtitle, "");
	}

	@Override
	public void bindFieldThen(ScaleField field, ReadyCallback readyCallback) {
		// Calls onReady at once, on the calling thread, without binding the given field.
		readyCallback.onReady();
	}
}
