/*
 * Provides the view for a field that only shows text: it looks up the header, label and scrolling
 * notice views that the base class fills, and since there is no response to collect, binding does
 * nothing and readiness is reported at once.
 */
package com.qualedex.naga.controller.field;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualedex.babbage.model.CommentField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

/**
 * UI controller for a COMMENT field, which is merely informational and has no response.
 */
public class CommentFieldFragment extends BaseFieldFragment<CommentField> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.comment_field_fragment, container, false);

        headerView = (TextView) root.findViewById(R.id.comment_field_header);
        labelView = (TextView) root.findViewById(R.id.comment_field_label);
        scrollingNotice = (ScrollingNoticeLayout) root.findViewById(R.id.scrolling_notice_layout);

        //rtl
        if(RtlHelper.isRightToLeft())
            RtlHelper.flipHorizontally(root);

        return root;
    }

    @Override
    public void bindField(CommentField field) {
    }

    @Override
    public void bindFieldThen(CommentField field, ReadyCallback callback) {
        // There is nothing to validate, so the caller can move on without delay.
        callback.onReady();
    }
}
