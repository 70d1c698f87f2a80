/*
 * Lets the user pick a new password, checks it locally and submits it through
 * UserController.changePassword with the email and current password given as arguments. Edits to
 * either field re-evaluate the reset button and bring back the requirements text in normal colour.
 * Submitting from the button or from the Done key on the confirm field first checks strength, then
 * checks that both entries match. Only then does it show a non-cancelable spinner while the change
 * runs. The listener receives the new password only after the user acknowledges the success
 * dialog.
 */
package com.qualedex.naga.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.security.PasswordValidator;
import com.qualedex.naga.task.UserController;
import com.qualedex.naga.view.LabeledEditText;

public class ResetPasswordFragment extends android.support.v4.app.Fragment {

    private LabeledEditText newPasswordField;
    private LabeledEditText confirmPasswordField;
    private TextView requirementsLabel;
    private TextView errorLabel;
    private Button resetButton;

    private String email;
    private String password;
    /**
     * Created in onCreateView and shut down in onDestroyView, so its lifetime follows the view.
     */
    private CredentialManager pinStore;

    private PasswordResetListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        email = args.getString("email");
        // Current password, passed with the email to changePassword; both must be supplied as
        // arguments, since getArguments is dereferenced directly.
        password = args.getString("password");

        View rootView = inflater.inflate(R.layout.reset_password_fragment, container, false);
        rootView.setOnTouchListener(new KeyboardDismissListener(getActivity()));

        newPasswordField = (LabeledEditText) rootView.findViewById(R.id.reset_password_new_password_field);
        confirmPasswordField = (LabeledEditText) rootView.findViewById(R.id.reset_password_confirm_password_field);
        requirementsLabel = (TextView) rootView.findViewById(R.id.reset_password_requirements_label);
        errorLabel = (TextView) rootView.findViewById(R.id.reset_password_error_label);
        resetButton = (Button) rootView.findViewById(R.id.reset_password_reset_button);

        newPasswordField.setTypeface(Typeface.DEFAULT);
        newPasswordField.addTextChangedListener(new TextWatcher() {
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
                updateResetEnabled();
                // Passing false shows the requirements label in black and hides the mismatch
                // error, so any edit clears a previous error state.
                showLabel(requirementsLabel, false);
            }
        });

        confirmPasswordField.setTypeface(Typeface.DEFAULT);
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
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
                updateResetEnabled();
                showLabel(requirementsLabel, false);
            }
        });
        // Only the confirm field submits on Done; Done on the new-password field gets default
        // handling.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitReset();
                    handled = true;
                }
                return handled;
            }
        });

        // Set once; afterwards only the label's colour and visibility change, through showLabel.
        requirementsLabel.setText(buildRequirementsText());

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                submitReset();
            }
        });

        // Both fields start empty, so the button starts disabled.
        updateResetEnabled();

        pinStore = new CredentialManager(getActivity());
        newPasswordField.setHideHintForRTL(true);
        confirmPasswordField.setHideHintForRTL(true);

        if (RtlHelper.isRightToLeft()) {
            newPasswordField.setGravity(Gravity.RIGHT);
            confirmPasswordField.setGravity(Gravity.RIGHT);
            RtlHelper.flipHorizontally(rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        pinStore.shutdown();
    }

    public void setListener(PasswordResetListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the intro message and then, for each of the four rules in order, appends a newline, a
     * bullet and the rule text, giving five lines in all.
     */
    private String buildRequirementsText()
    {
        Context context = getActivity();
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.reset_password_requirements_message));

        int[] requirementResIds = {
                R.string.reset_password_requirements_length,
                R.string.reset_password_requirements_uppercase,
                R.string.reset_password_requirements_lowercase,
                R.string.reset_password_requirements_numeric
                };
        for (int requirementResId : requirementResIds) {
            builder.append("\n\u2022 ");
            builder.append(context.getString(requirementResId));
        }

        return builder.toString();
    }

    private void updateResetEnabled()
    {
        // Enabled if all fields are non-empty.
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        // Only emptiness is checked here, with no trimming, so a field holding just spaces enables
        // the button; strength and matching are checked on submit.
        resetButton.setEnabled(!newPassword.isEmpty() && !confirmPassword.isEmpty());
    }

    /**
     * Shows one of the two labels and hides the other: any label other than requirementsLabel
     * hides requirementsLabel. When isError is true, both field borders are highlighted and the
     * shown label's text is red; otherwise the text is black and the borders are normal.
     */
    private void showLabel(TextView label, boolean isError)
    {
        newPasswordField.setBorderHighlighted(isError);
        confirmPasswordField.setBorderHighlighted(isError);

        int textColorResId = isError ? R.color.red_highlight : R.color.black;

        TextView hiddenLabel = label.equals(requirementsLabel) ? errorLabel : requirementsLabel;

        int textColor = getResources().getColor(textColorResId);

        label.setVisibility(View.VISIBLE);
        label.setTextColor(textColor);

        hiddenLabel.setVisibility(View.GONE);
    }

    private void submitReset()
    {
        // Final so that the success callback can pass it to the listener.
        final String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        // Strength is checked before matching, so a weak password that also differs from the
        // confirmation shows the requirements in red, not the mismatch error.
        if (!PasswordValidator.isStrongPassword(newPassword))
        {
            showLabel(requirementsLabel, true);
        }
        else if (!newPassword.equals(confirmPassword))
        {
            showLabel(errorLabel, true);
        }
        else
        {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the form cannot be resubmitted while the request is pending; the
            // callback is the only place the spinner is closed.
            progressDialog.setCancelable(false);
            progressDialog.show();

            UserController.getInstance().changePassword(email, password, newPassword, new UserController.ResultCallback() {
                @Override
                public void onChangeResult(ApiException exception)
                {
                    progressDialog.cancel();

                    if (exception != null)
                    {
                        int messageResId;
                        // Only OFFLINE and PASSWORD_REUSE get their own message; every other error
                        // type falls back to the service-unavailable text.
                        switch (exception.getErrorType())
                        {
                            case OFFLINE:
                                messageResId = R.string.reset_password_connectivity_message;
                                break;
                            case PASSWORD_REUSE:
                                messageResId = R.string.reset_password_password_reuse_message;
                                break;
                            default:
                                messageResId = R.string.reset_password_service_unavailable_message;
                                break;
                        }
                        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                        builder.setTitle(R.string.reset_password_password_change_failed_title);
                        builder.setMessage(messageResId);
                        builder.setPositiveButton(R.string.ok_button, null);
                        // The failure dialog only informs; the fields keep their contents so the
                        // user can adjust them and submit again.
                        builder.show();
                    }
                    else
                    {
                        // The listener is called from the OK button rather than right after the
                        // result, and only if one is still set at that moment.
                        DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (listener != null) {
                                    listener.onPasswordReset(newPassword);
                                }
                            }
                        };

                        DialogUtils.showDialog(getActivity(), null, getString(R.string.reset_password_success_message), getString(R.string.ok_button), okButtonClickListener);
                    }
                }
            });
        }
    }

    /**
     * Receives the new password once the change has succeeded and the success dialog has been
     * closed with OK.
     */
    public interface PasswordResetListener
    {
        void onPasswordReset(String newPassword);
    }
}
