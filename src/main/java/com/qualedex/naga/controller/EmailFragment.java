package com.qualedex.naga.controller;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.task.UserController;
import com.qualedex.naga.view.LabeledEditText;

/**
 * Fragment that asks the user for an email address.
 */
public class EmailFragment extends Fragment {

    private LabeledEditText emailField;
    private TextView invalidEmailLabel;
    private Button submitButton;

    private String email;
    private EmailListener listener;

    /**
     * The text watcher is added after the prefill, so setting the saved email does not fire it.
     * The explicit update below sets the first button state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        email = getArguments().getString("email");

        View view = inflater.inflate(R.layout.email_fragment, container, false);
        view.setOnTouchListener(new KeyboardDismissListener(getActivity()));
        emailField = (LabeledEditText) view.findViewById(R.id.email_email_field);
        invalidEmailLabel = (TextView) view.findViewById(R.id.email_invalid_email_message);
        submitButton = (Button) view.findViewById(R.id.email_submit_button);

        emailField.setText(email);
        if (!RtlHelper.isRightToLeft()) {
            //If this is LTR, force the field to single line
            emailField.setSingleLine(true);
            // The email input type is likewise applied only for LTR. In RTL the field keeps the
            // input type and line mode it was inflated with.
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the invalid-email message, since that message applied to the text
                // that was checked.
                updateSubmitButton();
                showInvalidMessage(false);
            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Other actions return false and keep their default
                // handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmail();
                    handled = true;
                }
                return handled;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        updateSubmitButton();
        showInvalidMessage(false);

        if (RtlHelper.isRightToLeft()) {
            emailField.setGravity(Gravity.RIGHT);
            RtlHelper.flipHorizontally(view);
        }

        return view;
    }

    /**
     * Sets the listener for email events.
     * @param listener the listener
     */
    public void setListener(EmailListener listener) {
        this.listener = listener;
    }

    /**
     * Text is trimmed first, so whitespace-only input keeps the button disabled.
     */
    private void updateSubmitButton() {
        String trimmedEmail = emailField.getText().toString().trim();
        //allow any non-empty entry
        submitButton.setEnabled(!trimmedEmail.isEmpty());

    }

    private void showInvalidMessage(boolean visible) {
        emailField.setBorderHighlighted(visible);
        // GONE rather than INVISIBLE, so the hidden label takes no space.
        invalidEmailLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing until a listener is set. The listener receives the trimmed text, either at once
     * or after the server check.
     */
    private void submitEmail() {
        if (listener == null) {
            return;
        }

        final String trimmedEmail = emailField.getText().toString().trim();
        // Check the email with the server before passing it on
        if (listener.isServerCheckRequired(trimmedEmail)) {
            final UserController userController = UserController.getInstance();
            final ProgressDialog progressDialog = new ProgressDialog(getActivity(), 0);
            // Not cancelable, so the form cannot be used again until the observer below dismisses
            // the dialog.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Added before requestPasswordReset starts and removed on its first callback, so each
            // submission is handled once. The result arrives through onPasswordResetResult, and a null
            // error means the email was accepted.
            userController.addObserver(new UserController.UserObserver() {
                @Override
                public void onPasswordResetResult(ApiException error) {
                    progressDialog.dismiss();
                    userController.removeObserver(this);
                    if (error != null) {
                        if (error.getErrorType() == ApiException.ErrorType.OFFLINE) {
                            // Show offline connectivity error.
                            DialogUtils.showDialog(EmailFragment.this.getActivity(), null,
                                    EmailFragment.this.getString(R.string.reset_password_connectivity_message),
                                    EmailFragment.this.getString(R.string.ok_button), null);
                        } else {
                            // Any other error marks the email as invalid.
                            showInvalidMessage(true);
                        }
                    } else {
                        // Success, confirm and pass the email on
                        DialogUtils.showDialog(EmailFragment.this.getActivity(), null,
                                EmailFragment.this.getString(R.string.reset_password_recover_password_succeeded_message),
                                EmailFragment.this.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The email is passed on only after the confirmation
                                        // dialog is tapped.
                                        listener.onEmailSubmitted(trimmedEmail);
                                    }
                                });
                    }
                }
            });
            userController.requestPasswordReset(trimmedEmail);
        } else {
            listener.onEmailSubmitted(trimmedEmail);
        }
    }

    /**
     * A listener for email events.
     */
    public static interface EmailListener {

        /**
         * Informs the listener that the user submitted the provided email address.
         * @param email the email address
         */
        void onEmailSubmitted(String email);

        /**
         * Checks whether the provided email address has to be checked with the server before it is submitted.
         * @param email the email address
         * @return boolean whether the email address is checked with the server first
         */
        boolean isServerCheckRequired(String email);
    }
}
