/*
 * Lists the selected options of a multi-select group under the row's header, one inflated text
 * line per selected visible option. onFinishInflate binds the header, label and container views
 * before the parent's inflate step, and setField rebuilds the container from scratch on each call.
 */
package com.qualedex.naga.controller.review;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualedex.babbage.model.MultiSelectGroupField;
import com.qualedex.babbage.model.MultiSelectOptionField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;

/**
 * Custom view that represents a multi select review row and it's data.
 */
public class MultiSelectReviewRow extends ReviewRow<MultiSelectGroupField> {

    private LinearLayout optionsLayout;

    public MultiSelectReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        headerView = (TextView)findViewById(R.id.multi_select_review_row_header);
        contentView = (TextView)findViewById(R.id.multi_select_review_row_label);
        optionsLayout = (LinearLayout)findViewById(R.id.multi_select_review_row_options);

        super.onFinishInflate();
    }

    @Override
    public void setField(MultiSelectGroupField field) {
        super.setField(field);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Clearing first keeps repeated setField calls from stacking earlier options; a group with
        // nothing selected leaves the container empty.
        optionsLayout.removeAllViews();

        for (MultiSelectOptionField option : field.getVisibleOptions()) {
            if (option.getSelected()) {
                // attachToRoot is false, so the container's layout params are applied but the view
                // is added explicitly below, in option order.
                TextView textOption = (TextView) inflater.inflate(R.layout.multi_select_review_row_options, optionsLayout, false);
                textOption.setText(option.getLabel());
                if(RtlHelper.isRightToLeft())
                {
                    textOption.setGravity(Gravity.RIGHT);
                }
                optionsLayout.addView(textOption);
            }
        }
    }
}
