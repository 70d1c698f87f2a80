package com.qualedex.naga.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualedex.naga.R;
import com.qualedex.naga.view.PINView;

/**
 * PinFragment is the fragment for the enter PIN screen, it collects the PIN from the user and passes it to its
 * listener.
 */
public class PinFragment extends Fragment {

    private RelativeLayout formLayout;
    private PINView pinField;
    private TextView messageLabel;

    private PinListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both arguments are optional. With no bundle the form gets no extra padding and keeps its
        // layout height.
        int topExtraPadding = args != null ? args.getInt("topExtraPadding", 0) : 0;
        boolean fullHeightBackground = args != null ? args.getBoolean("fullHeightBackground", false) : false;

        View view = inflater.inflate(R.layout.enter_pin_fragment, container, false);
        view.setOnTouchListener(new KeyboardDismissListener(getActivity()));

        formLayout = (RelativeLayout) view.findViewById(R.id.enter_pin_form_layout);
        pinField = (PINView) view.findViewById(R.id.enter_pin_field);
        messageLabel = (TextView) view.findViewById(R.id.enter_pin_message_label);

        if (fullHeightBackground) {
            // New params replace the inflated ones, so only width and height survive. Margins set
            // in the layout are dropped.
            formLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Translate the density-independent pixels into hardware pixels.
        int paddingTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topExtraPadding,
                getResources().getDisplayMetrics());
        // The same pixel amount is added to the minimum height and to the top padding, so the
        // space for content is unchanged. For example, 24 dp at density 2.0 adds 48 px to each,
        // and the cast drops any fraction.
        formLayout.setMinimumHeight(formLayout.getMinimumHeight() + paddingTopPx);
        formLayout.setPadding(formLayout.getPaddingLeft(), formLayout.getPaddingTop() + paddingTopPx,
                formLayout.getPaddingRight(), formLayout.getPaddingBottom());

        pinField.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
            @Override
            public void onPINChanged(PINView pinView) {
            }

            @Override
            public void onPINEntered(PINView pinView) {
                // Submission happens only on onPINEntered; individual changes are ignored.
                submitPin();
            }
        });

        if (RtlHelper.isRightToLeft()) {
            RtlHelper.flipHorizontally(view);
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // pinField is null until onCreateView() has built the view, so earlier calls only reach super.
        if (isVisibleToUser && pinField != null) {
            // Clear the PIN each time the PIN screen becomes visible
            pinField.setPIN(null);
        }
    }

    /**
     * Sets the listener for PIN entered events.
     * @param listener the PIN listener
     */
    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a message to the user.
     * @param message the message to show or null to hide the label
     */
    public void showMessage(String message) {
        messageLabel.setText(message);
        messageLabel.setVisibility(message != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets the current field of the PIN view.
     * @return View the current field
     */
    public View getCurrentField() {
        // Valid only after the view is built, since pinField is null before then.
        return pinField.getCurrentField();
    }

    private void submitPin() {
        if (listener == null) {
            return;
        }

        String pin = pinField.getPIN().toString();
        listener.onPinEntered(pin);
    }

    /**
     * A listener for PIN entered events.
     */
    public static interface PinListener {

        /**
         * Informs the listener that a PIN was entered.
         * @param pin the PIN that was entered
         */
        void onPinEntered(String pin);
    }
}
