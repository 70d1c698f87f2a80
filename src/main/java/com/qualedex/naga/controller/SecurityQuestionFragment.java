/*
 * Fetches the security question for an email, shows it, and checks the typed answer with the
 * server. The question is requested once in onResume through UserController.verifyEmail, behind a
 * non-cancelable spinner. Answers are sent with recoverAccount from the validate button or the
 * Done key. The listener gets onBadAnswer for a wrong answer and onAnswerChecked(false) on
 * success. It gets onAnswerChecked(true) once the user acknowledges a failure to load the
 * question.
 */
package com.qualedex.naga.controller;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

public class SecurityQuestionFragment extends android.support.v4.app.Fragment {

    private TextView questionLabel;
    private LabeledEditText answerField;
    private TextView errorLabel;
    private Button validateButton;

    private SecurityQuestionListener listener;
    /**
     * Guards onResume so the question is requested only once per fragment instance, although
     * onResume runs on every return to the foreground.
     */
    private boolean requestSent;

    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // The email argument is required; a missing bundle throws when the view is created.
        email = args.getString("email");

        View rootView = inflater.inflate(R.layout.security_question_fragment, container, false);
        rootView.setOnTouchListener(new KeyboardDismissListener(getActivity()));

        questionLabel = (TextView) rootView.findViewById(R.id.security_question_label);
        answerField = (LabeledEditText) rootView.findViewById(R.id.security_question_answer_field);
        errorLabel = (TextView) rootView.findViewById(R.id.security_question_error_label);
        validateButton = (Button) rootView.findViewById(R.id.security_question_validate_button);

        answerField.addTextChangedListener(new TextWatcher() {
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
                updateValidateState();
                showError(false);
            }
        });
        // Suggestions are turned off only for left-to-right layouts; right-to-left keeps the
        // field's inflated input type.
        if (!RtlHelper.isRightToLeft()) {
            answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        answerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitAnswer();
                    handled = true;
                }
                return handled;
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                submitAnswer();
            }
        });

        // Initial state: the button is disabled for the empty field and no error is shown.
        updateValidateState();
        showError(false);

        if (RtlHelper.isRightToLeft())
        {
            RtlHelper.flipHorizontally(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load question for email.
        if (!requestSent) {
            // Set before the request starts, so a second onResume while the request is pending
            // does not send it again.
            requestSent = true;

            final ProgressDialog progressDialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            UserController.getInstance().verifyEmail(email, new UserController.AuthCallback() {
                @Override
                public void onVerifyResult(String question, ApiException exception) {
                    progressDialog.cancel();

                    if (exception != null) {
                        // Passes dismiss as true, so tapping OK on the failure dialog calls
                        // onAnswerChecked(true); the question label keeps its inflated text.
                        showFailure(exception.getErrorType(), true);
                    } else {
                        questionLabel.setText(question);
                    }
                }
            });
        }
    }

    public void setListener(SecurityQuestionListener listener) {
        this.listener = listener;
    }

    private void updateValidateState() {
        String answer = answerField.getText().toString().trim();
        // Whitespace-only answers keep the button disabled, but submitAnswer sends the untrimmed
        // text.
        validateButton.setEnabled(!answer.isEmpty());
    }

    private void showError(boolean show)
    {
        answerField.setBorderHighlighted(show);
        errorLabel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void submitAnswer()
    {
        // Every submission opens its own non-cancelable spinner, which only the recoverAccount
        // callback closes.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String answer = answerField.getText().toString();

        UserController.getInstance().recoverAccount(email, answer, new UserController.RecoveryCallback() {
            @Override
            public void onRecoveryResult(ApiException exception) {
                progressDialog.cancel();

                if (exception != null) {
                    if (exception.getErrorType() == ApiException.ErrorType.BAD_SECURITY_ANSWER) {
                        // Notify the listener before showing the error.
                        if (listener != null) {
                            listener.onBadAnswer();
                        }
                        // The error stays until the next edit, which clears it through the text
                        // watcher.
                        showError(true);
                    } else {
                        // Other errors pass dismiss as false, so after tapping OK the user stays
                        // on this screen with the answer kept.
                        showFailure(exception.getErrorType(), false);
                    }
                } else if (listener != null) {
                    // Success reports onAnswerChecked(false), the same method a failed question
                    // load reports with true.
                    listener.onAnswerChecked(false);
                }
            }
        });
    }

    private void showFailure(ApiException.ErrorType errorType, final boolean dismiss)
    {
        // OFFLINE reuses the reset-password connectivity text; every other error type shows this
        // screen's service-unavailable text.
        int messageResId = (errorType == ApiException.ErrorType.OFFLINE)
                ? R.string.reset_password_connectivity_message
                : R.string.security_question_service_unavailable_message;
        DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // With dismiss false, OK just closes the dialog and the listener is not called.
                if (listener != null && dismiss) {
                    listener.onAnswerChecked(true);
                }
            }
        };

        DialogUtils.showDialog(getActivity(), null, getString(messageResId), getString(R.string.ok_button), okButtonClickListener);
    }

    public interface SecurityQuestionListener
    {
        void onBadAnswer();

        /**
         * True only after a failed question load has been acknowledged; false after an accepted
         * answer.
         */
        void onAnswerChecked(boolean dismiss);
    }
}
