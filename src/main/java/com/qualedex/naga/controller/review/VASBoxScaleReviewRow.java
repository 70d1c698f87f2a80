/*
 * Renders a visual analog scale answer. Numeric minimum, midpoint and maximum labels sit beside a
 * ScaleView, the field's minimum and maximum label texts serve as end descriptions, and a response
 * label shows the recorded number. onFinishInflate binds the views and, in right-to-left mode,
 * realigns the descriptions and number labels once. setField then fills the texts and configures
 * the ScaleView from the field's range, styles and response.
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
 * Custom view that represents a Visual Analog Scale (VAS) - Scale field review row and it's data.
 */
public class VASBoxScaleReviewRow extends ReviewRow<ScaleField> {

    private TextView subtitle;
    private ScaleView scaleView;
    private TextView minimumDescription;
    private TextView minimumLabel;
    private TextView medianLabel;
    private TextView maximumLabel;
    private TextView maximumDescription;
    private TextView responseLabel;

    public VASBoxScaleReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        headerView = (TextView)findViewById(R.id.vas_box_scale_review_row_header);
        contentView = (TextView)findViewById(R.id.vas_box_scale_review_row_label);
        responseLabel = (TextView)findViewById(R.id.vas_box_scale_review_row_response_label);
        subtitle = (TextView)findViewById(R.id.vas_box_scale_review_row_subtitle);
        scaleView = (ScaleView)findViewById(R.id.vas_box_scale_review_row_scale);
        minimumDescription = (TextView)findViewById(R.id.vas_box_scale_review_row_min_description);
        minimumLabel = (TextView)findViewById(R.id.vas_box_scale_review_row_min_label);
        medianLabel = (TextView)findViewById(R.id.vas_box_scale_review_row_mid_label);
        maximumLabel = (TextView)findViewById(R.id.vas_box_scale_review_row_max_label);
        maximumDescription = (TextView)findViewById(R.id.vas_box_scale_review_row_max_description);

        // This alignment is applied at inflation, not per field, so it depends only on the layout
        // direction at that time.
        if(RtlHelper.isRightToLeft())
        {
            maximumDescription.setGravity(Gravity.RIGHT);
            minimumDescription.setGravity(Gravity.RIGHT);
            // The number labels stack from maximum at the top to minimum at the bottom, on the
            // left edge.
            maximumLabel.setGravity(Gravity.TOP | Gravity.LEFT);
            medianLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            minimumLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        }

        super.onFinishInflate();
    }

    @Override
    public void setField(ScaleField field) {
        super.setField(field);

        String subtitleValue = field.getSubtitle();
        String minimumLabelValue = field.getMinimumLabel();
        String maximumLabelValue = field.getMaximumLabel();

        // The field's label texts become the end descriptions, while the number labels below are
        // built from the response range; a range of 0 to 100 reads 0, 50 and 100.
        RtlHelper.setFormattedText(minimumDescription, minimumLabelValue);
        RtlHelper.setFormattedText(subtitle, subtitleValue);
        RtlHelper.setFormattedText(minimumLabel, String.valueOf(field.getMinimumResponse()));
        // Half the range, by integer division, past the minimum: 0 to 100 gives 50, and 1 to 10 gives 5.
        RtlHelper.setFormattedText(medianLabel, String.valueOf(field.getMinimumResponse() + (field.getMaximumResponse() - field.getMinimumResponse()) / 2));
        RtlHelper.setFormattedText(maximumLabel, String.valueOf(field.getMaximumResponse()));
        RtlHelper.setFormattedText(maximumDescription, maximumLabelValue);

        scaleView.setMinimumValue(field.getMinimumResponse());
        scaleView.setMaximumValue(field.getMaximumResponse());
        scaleView.setBarStyle(field.getBarStyle());
        scaleView.setMarkerStyle(field.getMarkerStyle());

        Integer value = field.getSubjectResponse();
        // A null response gives null text, which clears the response label, and is also passed to
        // the ScaleView as is.
        String textValue = value != null ? String.valueOf(value) : null;
        responseLabel.setText(textValue);
        scaleView.setValue(value);
        // Empty strings fill the median, title and footer slots, so only the end labels and the
        // subtitle reach the ScaleView.
        scaleView.setScaleDescriptionData(minimumLabelValue, "", maximumLabelValue, "", subtitleValue, "");
    }
}
