/*
 * Renders a scale answer: header, title, subtitle, footer and three anchor labels as text, plus a
 * ScaleView drawn with the field's range, bar and marker styles and the recorded response.
 * onFinishInflate binds the nine child views before calling the parent's step. setField then
 * applies right-to-left alignment, writes the texts through RtlHelper, and configures the
 * ScaleView.
 */
package com.qualedex.naga.controller.review;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.qualedex.babbage.model.ScaleField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScaleView;

/**
 * Custom view that represents a scale review row and it's data.
 */
public class ScaleReviewRow extends ReviewRow<ScaleField> {

    private TextView title;
    private TextView subtitle;
    private ScaleView scaleView;
    private TextView minimumLabel;
    private TextView medianLabel;
    private TextView maximumLabel;
    private TextView footer;

    public ScaleReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        headerView = (TextView)findViewById(R.id.scale_review_row_header);
        contentView = (TextView)findViewById(R.id.scale_review_row_label);
        title = (TextView)findViewById(R.id.scale_review_row_title);
        subtitle = (TextView)findViewById(R.id.scale_review_row_subtitle);
        scaleView = (ScaleView)findViewById(R.id.scale_review_row_scale);
        minimumLabel = (TextView)findViewById(R.id.scale_review_row_min_label);
        medianLabel = (TextView)findViewById(R.id.scale_review_row_mid_label);
        maximumLabel = (TextView)findViewById(R.id.scale_review_row_max_label);
        footer = (TextView)findViewById(R.id.scale_review_row_footer);

        // The inherited header and content views are assigned before the parent's onFinishInflate
        // runs.
        super.onFinishInflate();
    }

    @Override
    public void setField(ScaleField field) {
        super.setField(field);

        // Alignment is only changed in right-to-left mode; in left-to-right mode the gravities are
        // not touched here.
        if(RtlHelper.isRightToLeft())
        {
            // Realign the scale labels and texts for right-to-left layouts,
            // depending on the scale orientation
            if (field.getOrientation() == ScaleField.Orientation.VERTICAL) {
                // In a vertical scale the maximum sits at the top and the minimum at the bottom,
                // all pinned to the left edge, while the free texts align right.
                maximumLabel.setGravity(Gravity.TOP | Gravity.LEFT);
                medianLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                minimumLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                title.setGravity(Gravity.RIGHT);
                subtitle.setGravity(Gravity.RIGHT);
                footer.setGravity(Gravity.RIGHT);
            } else {
                // In a horizontal scale the ends swap sides: the minimum goes right and the
                // maximum left, so the labels follow right-to-left reading order.
                minimumLabel.setGravity(Gravity.TOP | Gravity.RIGHT);
                maximumLabel.setGravity(Gravity.TOP | Gravity.LEFT);
            }
        }

        // Each string is read once and used both for its own text view and for the ScaleView's
        // description data below.
        String titleValue = field.getTitle();
        String subtitleValue = field.getSubtitle();
        String minimumLabelValue = field.getMinimumLabel();
        String medianLabelValue = field.getMedianLabel();
        String maximumLabelValue = field.getMaximumLabel();
        String footerValue = field.getFooter();

        RtlHelper.setFormattedText(title, titleValue);
        RtlHelper.setFormattedText(subtitle, subtitleValue);
        RtlHelper.setFormattedText(minimumLabel, minimumLabelValue);
        RtlHelper.setFormattedText(medianLabel, medianLabelValue);
        RtlHelper.setFormattedText(maximumLabel, maximumLabelValue);
        RtlHelper.setFormattedText(footer, footerValue);

        scaleView.setMinimumValue(field.getMinimumResponse());
        scaleView.setMaximumValue(field.getMaximumResponse());
        scaleView.setBarStyle(field.getBarStyle());
        scaleView.setMarkerStyle(field.getMarkerStyle());
        scaleView.setValue(field.getSubjectResponse());
        // Arguments go in the order minimum, median, maximum, title, subtitle, footer.
        scaleView.setScaleDescriptionData(minimumLabelValue, medianLabelValue, maximumLabelValue,
                titleValue, subtitleValue, footerValue);
    }
}
