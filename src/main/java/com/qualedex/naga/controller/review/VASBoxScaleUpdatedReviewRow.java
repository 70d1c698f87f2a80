/*
 * Renders the updated visual analog scale answer. It uses a ScaleView, numeric minimum, midpoint
 * and maximum labels, end descriptions taken from the field's label texts, a subtitle and the
 * recorded number. onFinishInflate binds the views from the updated layout ids and, in
 * right-to-left mode, repositions only the number labels. setField fills all the texts and
 * configures the ScaleView's range, styles and value.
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
 * Custom view that represents the updated Visual Analog Scale (VAS) - Scale field review row and it's data.
 */
public class VASBoxScaleUpdatedReviewRow extends ReviewRow<ScaleField> {

    private TextView subtitle;
    private ScaleView scaleView;
    private TextView minimumDescription;
    private TextView minimumLabel;
    private TextView medianLabel;
    private TextView maximumLabel;
    private TextView maximumDescription;
    private TextView responseLabel;

    public VASBoxScaleUpdatedReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        headerView = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_header);
        contentView = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_label);
        responseLabel = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_response_label);
        subtitle = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_subtitle);
        scaleView = (ScaleView)findViewById(R.id.vas_box_scale_updated_review_row_scale);
        minimumDescription = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_min_description);
        minimumLabel = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_min_label);
        medianLabel = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_mid_label);
        maximumLabel = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_max_label);
        maximumDescription = (TextView)findViewById(R.id.vas_box_scale_updated_review_row_max_description);

        // This is checked once at inflation; the two description views keep their layout gravity
        // in either direction.
        if(RtlHelper.isRightToLeft())
        {
            // Maximum at the top, midpoint centred and minimum at the bottom, each pinned to the
            // left edge.
            maximumLabel.setGravity(Gravity.TOP | Gravity.LEFT);
            medianLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            minimumLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        }

        // headerView and contentView are assigned before the parent's onFinishInflate runs.
        super.onFinishInflate();
    }

    @Override
    public void setField(ScaleField field) {
        super.setField(field);

        String subtitleValue = field.getSubtitle();
        String minimumLabelValue = field.getMinimumLabel();
        String maximumLabelValue = field.getMaximumLabel();

        // Label texts go to the end descriptions, while the number labels come from the response
        // range: 1 to 10 reads 1, 5 and 10.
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
        // A missing response leaves the response label empty, and the null is handed to the
        // ScaleView unchanged.
        String textValue = value != null ? String.valueOf(value) : null;
        responseLabel.setText(textValue);
        scaleView.setValue(value);
        // The median, title and footer slots get empty strings; only the two end labels and the
        // subtitle are passed.
        scaleView.setScaleDescriptionData(minimumLabelValue, "", maximumLabelValue, "", subtitleValue, "");
    }
}
