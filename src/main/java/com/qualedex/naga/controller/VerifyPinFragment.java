/*
 * Loads the user named by the fragment's userID argument, waits for the PIN field to report a
 * complete entry, and checks that entry through CredentialManager. A match calls the registered
 * listener; a mismatch shakes the field and clears it once the shake ends.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.view.PINView;

public class VerifyPinFragment extends android.support.v4.app.Fragment {

    private User user;
    private PINView pinView;
    private PinVerifiedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Requires arguments holding a long under userID; without them getArguments() returns null
        // and this line throws.
        user = AppController.getInstance().getDatastore().getUser(args.getLong("userID"));

        View rootView = inflater.inflate(R.layout.pin_fragment, container, false);
        pinView = (PINView) rootView.findViewById(R.id.pin_pin_field);
        // Only a complete entry triggers a check; intermediate changes are ignored.
        pinView.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
            @Override
            public void onPINChanged(PINView pv) {
            }

            @Override
            public void onPINEntered(PINView pv) {
                verifyPin();
            }
        });

        if (RtlHelper.isRightToLeft())
        {
            RtlHelper.flipHorizontally(rootView);
        }

        return rootView;
    }

    /**
     * May stay unset, in which case a correct PIN has no visible effect.
     */
    public void setListener(PinVerifiedListener listener) {
        this.listener = listener;
    }

    private void verifyPin() {
        CredentialManager credManager = new CredentialManager(getActivity());
        // Checks the user's name and the entered PIN together, with a fresh CredentialManager for
        // each attempt.
        if (credManager.checkCredential(user.getUserName(), pinView.getPIN().toString())) {
            if (listener != null) {
                listener.onVerified();
            }
        } else {
            // Shake PIN, then blank it.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts ten density-independent pixels to screen pixels, e.g. 20 px when the
            // display density is 2.0.
            ShakeAnimation anim = new ShakeAnimation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics));
            anim.setAnimationListener(new ShakeAnimation.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    // Cleared only after the shake, so the wrong entry stays visible while the
                    // field moves.
                    pinView.setPIN(null);
                }
            });
            pinView.startAnimation(anim);
        }
    }

    public interface PinVerifiedListener {
        void onVerified();
    }
}
