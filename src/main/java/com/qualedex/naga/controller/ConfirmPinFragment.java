package com.qualedex.naga.controller;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qualedex.naga.R;
import com.qualedex.naga.view.PINView;

/**
 * A fragment that shows a PIN field.
 */
public class ConfirmPinFragment extends android.support.v4.app.Fragment {

    private RelativeLayout formLayout;
    private PINView pinField;
    private PinListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both arguments are optional. A missing bundle or key means no extra padding and no
        // full-height layout.
        int topExtraPadding = (args != null) ? args.getInt("topExtraPadding", 0) : 0;
        boolean fullHeightBackground = (args != null) ? args.getBoolean("fullHeightBackground", false) : false;

        View view = inflater.inflate(R.layout.confirm_pin_fragment, container, false);
        // Listen for touch events so that we can dismiss the keyboard.
        view.setOnTouchListener(new KeyboardDismissListener(getActivity()));
        formLayout = (RelativeLayout) view.findViewById(R.id.confirm_pin_form_layout);
        pinField = (PINView) view.findViewById(R.id.confirm_pin_field);

        if (fullHeightBackground) {
            // LinearLayout params only take effect if the form layout's parent is a LinearLayout.
            formLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Allow extra padding at the top of the form layout.
        int padding = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, topExtraPadding, getResources().getDisplayMetrics());
        // The same pixels go to the minimum height and the top padding, so content moves down
        // without losing room. For example, 24dp at density 2.0 adds 48px to each.
        formLayout.setMinimumHeight(formLayout.getMinimumHeight() + padding);
        formLayout.setPadding(formLayout.getPaddingLeft(), formLayout.getPaddingTop() + padding,
                formLayout.getPaddingRight(), formLayout.getPaddingBottom());

        pinField.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
            @Override
            public void onPINChanged(PINView view) {
            }

            @Override
            public void onPINEntered(PINView view) {
                onPinEntered();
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
        // A true argument clears any earlier PIN. pinField is null until the view is built.
        if (isVisibleToUser && pinField != null) {
            pinField.setPIN(null);
        }
    }

    /**
     * Sets a callback to be notified of changes in the fragment's sign-in area.
     * @param listener the listener.
     */
    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    /**
     * @return the current field that might contain text.
     */
    public View getCurrentField() {
        return pinField.getCurrentField();
    }

    private void onPinEntered() {
        if (listener != null) {
            // With no listener the entered PIN is dropped.
            String pin = pinField.getPIN().toString();
            listener.onPinSubmitted(pin);
        }
    }

    /**
     * Used to communicate events from the fragment to the attached activity.
     */
    public interface PinListener {
        /**
         * Invoked when the user submits the PIN field.
         */
        void onPinSubmitted(String pin);
    }
}
