/*
 * Asks for the password of a stored user and calls the listener's onValidated when the typed text
 * equals that user's password. The user is looked up by the userID argument when the view is
 * created. The validate button and the Done key both run the same check. Any edit clears the
 * incorrect-password state and re-evaluates whether the button is enabled.
 */
package com.qualedex.naga.controller;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.view.LabeledEditText;

public class PasswordFragment extends android.support.v4.app.Fragment {

    private User user;
    private LabeledEditText passwordField;
    private TextView incorrectLabel;
    private Button validateButton;
    private PasswordValidatedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Arguments must be set, since getArguments is dereferenced directly; a missing userID key
        // reads as 0.
        user = AppController.getInstance().getDatastore().getUser(args.getLong("userID"));

        View rootView = inflater.inflate(R.layout.password_fragment, container, false);
        rootView.setOnTouchListener(new KeyboardDismissListener(getActivity()));

        passwordField = (LabeledEditText) rootView.findViewById(R.id.password_password_field);
        incorrectLabel = (TextView) rootView.findViewById(R.id.password_incorrect_password_message);
        validateButton = (Button) rootView.findViewById(R.id.password_validate_button);

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Editing after a failed attempt removes the highlighted border and the message,
                // so the error shows only until the next keystroke.
                updateValidateState();
                showIncorrect(false);
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; returning false for other actions lets the
                // default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPassword();
                    handled = true;
                }
                return handled;
            }
        });
        passwordField.setHideHintForRTL(true);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                checkPassword();
            }
        });

        // Sets the starting state for the freshly inflated field: the button is disabled while the
        // field is empty and no error is shown.
        updateValidateState();
        showIncorrect(false);

        if (RtlHelper.isRightToLeft()) {
            passwordField.setGravity(Gravity.RIGHT);
            RtlHelper.flipHorizontally(rootView);
        }

        return rootView;
    }

    public void setListener(PasswordValidatedListener listener) {
        this.listener = listener;
    }

    private void updateValidateState()
    {
        // Enabled if password has some non-whitespace characters.
        String password = passwordField.getText().toString().trim();
        // Trimming only affects enabling: "   " disables the button, but checkPassword compares
        // the untrimmed text, so " abc" does not match "abc".
        validateButton.setEnabled(!password.isEmpty());
    }

    private void showIncorrect(boolean incorrect)
    {
        passwordField.setBorderHighlighted(incorrect);
        incorrectLabel.setVisibility(incorrect ? View.VISIBLE : View.GONE);
    }

    private void checkPassword() {
        // Exact, case-sensitive comparison with the stored password. A mismatch keeps the fragment
        // open with the error shown, and a match with no listener set has no visible effect.
        if (user.getPassword().equals(passwordField.getText().toString())) {
            if (listener != null) {
                listener.onValidated();
            }
        } else {
            showIncorrect(true);
        }
    }

    public interface PasswordValidatedListener
    {
        void onValidated();
    }
}
