/*
 * Shows a scale field as a ScaleView surrounded by title, subtitle, minimum, median, maximum and
 * footer labels. onCreateView finds the views and registers the value listener. bindField copies
 * the field's texts, range, styles and current response into them. Each value change coming from
 * the scale is stored on the field and reported through notifyResponseChanged. Under right-to-left
 * layouts the end labels get their alignment first, and then the whole view is mirrored.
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
 * Represents a scale field, rendered with a ScaleView and its labels.
 */
public class ScaleFieldFragment extends BaseFieldFragment<ScaleField> {
  ScaleView scaleView;
  private TextView minLabel;
  private TextView medianLabel;
  private TextView maxLabel;
  private TextView footerLabel;
  private TextView titleLabel;
  private TextView subtitleLabel;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.nrs_scale_field_fragment, container, false);

    // These fields belong to the base class. Its onResume fills the header and label and connects
    // the notice to the holder activity.
    headerView = (TextView) view.findViewById(R.id.nrs_scale_field_header);
    labelView = (TextView) view.findViewById(R.id.nrs_scale_field_label);
    scrollingNotice = (ScrollingNoticeLayout) view.findViewById(R.id.scrolling_notice_layout);

    // Scale title, min label, median label, max label
    titleLabel = (TextView) view.findViewById(R.id.nrs_scale_field_title);
    subtitleLabel = (TextView) view.findViewById(R.id.nrs_scale_field_subtitle);
    scaleView = (ScaleView) view.findViewById(R.id.nrs_scale_field_scale);
    minLabel = (TextView) view.findViewById(R.id.nrs_scale_field_min_label);
    medianLabel = (TextView) view.findViewById(R.id.nrs_scale_field_mid_label);
    maxLabel = (TextView) view.findViewById(R.id.nrs_scale_field_max_label);
    footerLabel = (TextView) view.findViewById(R.id.nrs_scale_field_footer);

    // Only newValue is stored as the response, and oldValue is ignored. Writes go to the fragment's
    // field, and this listener does not check isReady().
    scaleView.setValueChangeListener(new ScaleView.ValueChangeListener() {
      @Override
      public void onValueChanged(ScaleView view, Integer oldValue, Integer newValue) {
        field.setSubjectResponse(newValue);
        notifyResponseChanged();
      }
    });
    if (RtlHelper.isRightToLeft()) {

      // Set before flipHorizontally. Under RTL the min label aligns right and the max label aligns
      // left.
      minLabel.setGravity(Gravity.RIGHT | Gravity.TOP);
      maxLabel.setGravity(Gravity.LEFT | Gravity.TOP);
      RtlHelper.flipHorizontally(view);
    }
    return view;
  }

  @Override
  public void bindField(ScaleField field) {
    // Each string is read once and used twice: once for its own label, and again in the
    // description data passed to the scale at the end.
    String titleText = field.getTitle();
    String scaleSubtitle = field.getSubtitle();
    String minLabelText = field.getMinimumLabel();
    String medianLabelText = field.getMedianLabel();
    String maxLabelText = field.getMaximumLabel();
    String footerText = field.getFooter();

    RtlHelper.setFormattedText(titleLabel, titleText);
    RtlHelper.setFormattedText(subtitleLabel, scaleSubtitle);
    RtlHelper.setFormattedText(minLabel, minLabelText);
    RtlHelper.setFormattedText(medianLabel, medianLabelText);
    RtlHelper.setFormattedText(maxLabel, maxLabelText);
    RtlHelper.setFormattedText(footerLabel, footerText);

    // The range and both styles are given to the scale before the current response.
    scaleView.setMinimumValue(field.getMinimumResponse());
    scaleView.setMaximumValue(field.getMaximumResponse());
    scaleView.setBarStyle(field.getBarStyle());
    scaleView.setMarkerStyle(field.getMarkerStyle());

    // The stored response is an Integer and is passed to setValue unchanged.
    Integer response = field.getSubjectResponse();
    scaleView.setValue(response);
    scaleView.setScaleDescriptionData(minLabelText, medianLabelText, maxLabelText, titleText, scaleSubtitle,
        footerText);
  }

  @Override
  public void bindFieldThen(ScaleField field, ReadyCallback callback) {
    // Calls back at once. Nothing is bound here; only bindField updates the views.
    callback.onReady();
  }
}
