/*
 * Builds a visual analogue scale page for one ScaleField. The view is inflated from a horizontal
 * or vertical layout; for right-to-left locales each label's gravity is adjusted and the whole
 * view is mirrored. bindField later fills the six texts and sets the scale's range, styles and
 * current value. Moving the marker writes the new value into the field and notifies the base
 * class, which is the only path by which a response leaves this fragment.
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

/**
 * Scale fragment whose layout follows the field's orientation. It shows text labels rather than
 * numbers at the ends and middle.
 */
public class VasScaleFieldFragment extends BaseFieldFragment<ScaleField> {
	/**
	 * Six text views filled by bindField; the same strings are also handed to the scale view.
	 */
	private TextView                  titleLabel;
	private TextView                  subtitleLabel;
	private TextView                  minLabel;
	private TextView                  medianLabel;
	private TextView                  maxLabel;
	private TextView                  footerLabel;
	/**
	 * Package-visible, unlike the labels.
	 */
	ScaleView                         scaleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the inherited field before any bind, so the field must be set before the view is
		// created.
		int layoutId = field.getOrientation() == ScaleField.Orientation.HORIZONTAL ?
				R.layout.vas_horizontal_scale_field_fragment : R.layout.vas_vertical_scale_field_fragment;
		View fragmentView = inflater.inflate(layoutId, container, false);

		// These three are inherited from the base fragment and are assigned here rather than
		// declared.
		headerView = (TextView) fragmentView.findViewById(R.id.vas_scale_field_header);
		labelView = (TextView) fragmentView.findViewById(R.id.vas_scale_field_label);
		scrollingNotice = (ScrollingNoticeLayout) fragmentView.findViewById(R.id.scrolling_notice_layout);
		titleLabel = (TextView) fragmentView.findViewById(R.id.vas_scale_field_title);
		subtitleLabel = (TextView) fragmentView.findViewById(R.id.vas_scale_field_subtitle);
		scaleView = (ScaleView) fragmentView.findViewById(R.id.vas_scale_field_scale);
		minLabel = (TextView) fragmentView.findViewById(R.id.vas_scale_field_min_label);
		medianLabel = (TextView) fragmentView.findViewById(R.id.vas_scale_field_mid_label);
		maxLabel = (TextView) fragmentView.findViewById(R.id.vas_scale_field_max_label);
		footerLabel = (TextView) fragmentView.findViewById(R.id.vas_scale_field_footer);

		// This layout has no response label, so a move only stores the value and notifies.
		scaleView.setValueChangeListener(new ScaleView.ValueChangeListener() {
			@Override
			public void onValueChanged(ScaleView view, Integer oldValue, Integer newValue) {
				// Stored before notifying, so listeners of the change read the new value.
				field.setSubjectResponse(newValue);
				notifyResponseChanged();
			}
		});

		// Gravities depend on orientation because the labels sit in different places in each
		// layout. They are set before the whole view is mirrored.
		if(RtlHelper.isRightToLeft()) {
			// Horizontal layouts only need their end labels swapped; the vertical layout also
			// moves the middle label and right-aligns the title, subtitle and footer.
			if( field.getOrientation() == ScaleField.Orientation.HORIZONTAL ) {
				minLabel.setGravity(Gravity.TOP|Gravity.RIGHT);
				maxLabel.setGravity(Gravity.TOP|Gravity.LEFT);
			} else {
				maxLabel.setGravity(Gravity.TOP|Gravity.LEFT);
				medianLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				minLabel.setGravity(Gravity.BOTTOM|Gravity.LEFT);
				titleLabel.setGravity(Gravity.RIGHT);
				subtitleLabel.setGravity(Gravity.RIGHT);
				footerLabel.setGravity(Gravity.RIGHT);
			}
			// Applied after the gravities, once per created view; a recreated view repeats both
			// steps.
			RtlHelper.flipHorizontally(fragmentView);

		}

		return fragmentView;
	}

	@Override
	public void bindField(ScaleField field) {
		String title = field.getTitle();
		String subtitle = field.getSubtitle();
		String minimumLabel = field.getMinimumLabel();
		String medianLabelText = field.getMedianLabel();
		String maximumLabel = field.getMaximumLabel();
		String footer = field.getFooter();

		RtlHelper.setFormattedText(titleLabel, title);
		RtlHelper.setFormattedText(subtitleLabel, subtitle);
		RtlHelper.setFormattedText(minLabel, minimumLabel);
		RtlHelper.setFormattedText(medianLabel, medianLabelText);
		RtlHelper.setFormattedText(maxLabel, maximumLabel);
		RtlHelper.setFormattedText(footerLabel, footer);

		scaleView.setMinimumValue(field.getMinimumResponse());
		scaleView.setMaximumValue(field.getMaximumResponse());
		scaleView.setBarStyle(field.getBarStyle());
		scaleView.setMarkerStyle(field.getMarkerStyle());
		// Shows the response already stored in the field, so a revisited page starts where it was
		// left.
		scaleView.setValue(field.getSubjectResponse());
		// All six texts are passed here, unlike the box fragments.
		scaleView.setScaleDescriptionData(minimumLabel, medianLabelText, maximumLabel, title, subtitle, footer);
	}

	/**
	 * Signals ready at once without binding.
	 */
	@Override
	public void bindFieldThen(ScaleField field, ReadyCallback readyCallback) {
		// The field argument goes unused; the caller continues straight away.
		readyCallback.onReady();
	}


}
