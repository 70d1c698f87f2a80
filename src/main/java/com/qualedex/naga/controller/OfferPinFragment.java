/*
 * Shows a two-button yes/no prompt and reports the choice to a listener set through setListener;
 * clicks made while no listener is set are ignored. Optional arguments add extra top padding in dp
 * and can make the form fill its parent. Right-to-left layouts get swapped button backgrounds and
 * a mirrored view.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qualedex.naga.R;

public class OfferPinFragment extends android.support.v4.app.Fragment {

    private RelativeLayout formLayout;
    private Button noButton;
    private Button yesButton;
    private OfferPinListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Both arguments are optional; with no arguments bundle the padding is 0 and the form
        // keeps its inflated layout params.
        int topExtraPadding = ((args != null) ? args.getInt("topExtraPadding", 0) : 0);
        boolean fullHeightBackground = ((args != null) ? args.getBoolean("fullHeightBackground", false) : false);

        View rootView = inflater.inflate(R.layout.offer_pin_fragment, container, false);

        formLayout = (RelativeLayout) rootView.findViewById(R.id.offer_pin_form_layout);
        noButton = (Button) rootView.findViewById(R.id.offer_pin_no_button);
        yesButton = (Button) rootView.findViewById(R.id.offer_pin_yes_button);

        if (fullHeightBackground) {
            formLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Convert the extra top padding from dp to pixels and add it to the form.
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topExtraPadding, getResources().getDisplayMetrics());
        // The same pixel amount grows both the minimum height and the top padding, so the content
        // area keeps its earlier minimum height; e.g. 24 dp on a display with density 2.0 adds 48
        // px to each.
        formLayout.setMinimumHeight(formLayout.getMinimumHeight() + topPadding);
        formLayout.setPadding(formLayout.getPaddingLeft(), formLayout.getPaddingTop() + topPadding, formLayout.getPaddingRight(), formLayout.getPaddingBottom());

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNoClicked();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onYesClicked();
            }
        });

        // The No and Yes buttons take each other's side-specific backgrounds before the whole view
        // is mirrored.
        if (RtlHelper.isRightToLeft())
        {
            noButton.setBackgroundResource(R.drawable.offer_pin_right_button_background);
            yesButton.setBackgroundResource(R.drawable.offer_pin_left_button_background);
            RtlHelper.flipHorizontally(rootView);
        }

        return rootView;
    }

    public void setListener(OfferPinListener listener) {
        this.listener = listener;
    }

    private void onNoClicked() {
        if (listener != null) {
            listener.onChoice(false);
        }
    }

    private void onYesClicked() {
        if (listener != null) {
            listener.onChoice(true);
        }
    }

    /**
     * Receives true for the Yes button and false for No.
     */
    public interface OfferPinListener
    {
        void onChoice(boolean yes);
    }
}
