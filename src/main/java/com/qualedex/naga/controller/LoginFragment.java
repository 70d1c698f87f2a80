package com.qualedex.naga.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.AppController;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.task.UserController;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.security.SecurityPolicy;
import com.qualedex.naga.view.MDViewPager;
import com.qualedex.naga.view.PINView;

/**
 * LoginFragment displays fields for the user to login with a username and either a password or a PIN. The panel
 * shown depends on whether the lock is enabled and whether the user has a PIN.
 */
public class LoginFragment extends Fragment {

    private CredentialManager pinStore;
    private AuthResultListener authListener;
    private SessionChangeListener sessionListener;

    private EditText validateUsernameField;
    private Button validateButton;

    private MDViewPager pager;
    private LoginPagerAdapter pagerAdapter;

    private EditText passwordUsernameField;
    private TextView passwordUsernameLabel;
    private EditText passwordField;
    private Button logInButton;
    private Button usePinButton;
    private Button forgotPasswordButton;

    private TextView pinUsernameLabel;
    private PINView pinField;
    private Button usePasswordButton;

    private Button registerButton;
    private Button learnMoreButton;

    private boolean resetPending;
    private boolean ignoreTextChanges;
    private String username;
    private String password;

    private LoginListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new CredentialManager and new observers are created on every view build. onDestroyView() removes
        // the observers and shuts the manager down.
        pinStore = new CredentialManager(getActivity());
        pinStore.setCredentialListener(new LoginMethodListener());
        pinStore.setTimeoutListener(new SiteAuthResetListener());
        pinStore.setEnabled(true);

        authListener = new AuthResultListener();
        UserController.getInstance().addObserver(authListener);
        sessionListener = new SessionChangeListener();
        AppController.getInstance().addListener(sessionListener);

        View view = inflater.inflate(R.layout.login_fragment, container, false);

        // Associate layout views
        pager = (MDViewPager) view.findViewById(R.id.login_method_pager);

        validateUsernameField = (EditText) view.findViewById(R.id.login_validate_username_field);
        validateButton = (Button) view.findViewById(R.id.login_validate_button);

        passwordUsernameField = (EditText) view.findViewById(R.id.login_password_username_field);
        passwordUsernameLabel = (TextView) view.findViewById(R.id.login_password_username_label);
        passwordField = (EditText) view.findViewById(R.id.login_password_field);
        logInButton = (Button) view.findViewById(R.id.login_log_in_button);
        usePinButton = (Button) view.findViewById(R.id.login_use_pin_button);
        forgotPasswordButton = (Button) view.findViewById(R.id.login_forgot_password_button);

        pinUsernameLabel = (TextView) view.findViewById(R.id.login_pin_username_label);
        pinField = (PINView) view.findViewById(R.id.login_pin_field);
        usePasswordButton = (Button) view.findViewById(R.id.login_use_password_button);

        registerButton = (Button) view.findViewById(R.id.login_register_button);
        learnMoreButton = (Button) view.findViewById(R.id.login_learn_more_button);

        View unknownPanel = view.findViewById(R.id.login_method_unknown_panel);
        View passwordPanel = view.findViewById(R.id.login_method_password_panel);
        View pinPanel = view.findViewById(R.id.login_method_pin_panel);

        // The adapter adds no panels until setPinOnly is called from resetState.
        pagerAdapter = new LoginPagerAdapter(unknownPanel, passwordPanel, pinPanel);
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);
        // Focus the field that belongs to the reported page
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The password page focuses the password field and leaves the keyboard state
                // alone. The PIN page forces the keyboard visible for its current box. The unknown
                // page gets no focus or keyboard request.
                View focusView = null;
                if (pagerAdapter.getPasswordPanelPosition() == position) {
                    focusView = passwordField;
                    LoginFragment.this.getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                } else if (position == pagerAdapter.getPinPanelPosition()) {
                    focusView = pinField.getCurrentField();
                    LoginFragment.this.getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

                if (focusView != null) {
                    focusView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) LoginFragment.this.getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(focusView, 0);
                }
            }

        });

        // Set editor listeners
        validateUsernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // ignoreTextChanges is set while resetState clears the fields. Those clears
                // therefore neither count as activity nor overwrite the username that resetState
                // loads.
                if (!ignoreTextChanges) {
                    pinStore.recordActivity();
                    // Both username fields write the same trimmed username, and whichever was
                    // edited last wins.
                    username = s.toString().trim();
                    updateValidateButton();
                }
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceToNextMethod();
            }
        });

        passwordUsernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreTextChanges) {
                    pinStore.recordActivity();
                    username = s.toString().trim();
                    updateLogInButton();
                }
            }
        });

        passwordUsernameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnknownMethod();
            }
        });

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each focus gain starts from an empty password, which through the watcher below
                // also disables Log In.
                if (hasFocus) {
                    passwordField.setText(null);
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher has no ignoreTextChanges check. Clears from resetState and from
                // focus changes still record activity and reset password to empty.
                pinStore.recordActivity();
                password = s.toString();
                updateLogInButton();
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any editor action submits, but only when Log In is enabled. Otherwise false is
                // returned and the action is not consumed.
                if (logInButton.isEnabled()) {
                    onLogIn();
                    handled = true;
                }
                return handled;
            }
        });
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogIn();
            }
        });
        usePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUsePin();
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPassword();
            }
        });

        pinUsernameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnknownMethod();
            }
        });
        pinField.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
            @Override
            public void onPINChanged(PINView pinView) {
                pinStore.recordActivity();
            }

            @Override
            public void onPINEntered(PINView pinView) {
                verifyPin();
            }
        });
        usePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUsePassword();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLearnMore();
            }
        });

        // Reset first so the restored values override its defaults. ignoreTextChanges is still set
        // here because its clearing is posted, so restoring the username does not fire the
        // username watchers.
        resetState();

        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username");
            setUsernameText(username);
            // PIN availability reorders the panels, so it must be set before the saved page index
            // is applied. A missing index reads as 0.
            pagerAdapter.setPinAvailable(pinStore.hasCredential(username) && pinStore.isPinUnlocked(username));
            pager.setCurrentItem(savedInstanceState.getInt("pager"));
        }

        if (RtlHelper.isRightToLeft()) {
            // Right align all text fields and labels
            validateUsernameField.setGravity(Gravity.RIGHT);
            passwordUsernameField.setGravity(Gravity.RIGHT);
            passwordUsernameLabel.setGravity(Gravity.RIGHT);
            passwordField.setGravity(Gravity.RIGHT);
            pinUsernameLabel.setGravity(Gravity.RIGHT);

            // Mirror everything.
            RtlHelper.flipHorizontally(view);
            RtlHelper.flipHorizontally(pager);
            RtlHelper.flipHorizontally(unknownPanel);
            RtlHelper.flipHorizontally(passwordPanel);
            RtlHelper.flipHorizontally(pinPanel);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UserController.getInstance().removeObserver(authListener);
        AppController.getInstance().removeListener(sessionListener);
        pinStore.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clear the password field
        passwordField.setText(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A pending session-change reset is applied before saving. The saved username and page
        // therefore come from the reset form rather than the stale one.
        if (resetPending) {
            resetPending = false;
            resetState();
        }

        outState.putString("username", username);
        outState.putInt("pager", pager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the listener for login events.
     * @param listener the login listener
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private void showUnknownMethod() {
        pager.setCurrentItem(pagerAdapter.getUnknownPanelPosition());
    }

    private void advanceToNextMethod() {
        // Move on to the password or PIN panel for the entered username.
        updateUsePinButton();
        String current = username;
        // This fires the password username watcher, which stores the trimmed username again and
        // updates Log In.
        setUsernameText(current);

        // After reordering, the page right after the unknown panel is the PIN panel when a PIN is
        // available, else the password panel, so current + 1 lands on it. With a PIN the order is
        // unknown 0, PIN 1, password 2.
        pagerAdapter.setPinAvailable(pinStore.hasCredential(current) && pinStore.isPinUnlocked(current));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    private void onForgotPassword() {
        AppController appController = AppController.getInstance();
        // The untrimmed field text is passed, not the trimmed username.
        appController.startResetPassword(getActivity(), passwordUsernameField.getText().toString(), null,
                SecurityPolicy.createFullPolicy());
    }

    private void onUsePin() {
        // The user from pinStore replaces any typed username.
        username = pinStore.getCurrentUser();
        pager.setCurrentItem(pagerAdapter.getPinPanelPosition());
    }

    private void verifyPin() {
        String pin = pinField.getPIN().toString().trim();
        // A null stored password means the PIN did not match.
        password = pinStore.getStoredPassword(username, pin);
        if (password == null) {
            // Wrong PIN, shake the PIN field
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Translate the density-independent pixels into hardware pixels.
            float xOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            // For example, 10 dp at density 3.0 gives a 30 px offset. The PIN is cleared only
            // after the shake ends.
            ShakeAnimation shake = new ShakeAnimation(xOffset);
            shake.setAnimationListener(new ShakeAnimation.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    pinField.setPIN(null);
                }
            });
            pinField.startAnimation(shake);
        } else {
            if (listener != null) {
                // password keeps the stored value, which the expired-password flow reuses.
                listener.onLoginRequested(username, password, true);
            }
        }
    }

    private void onUsePassword() {
        updateUsePinButton();
        pager.setCurrentItem(pagerAdapter.getPasswordPanelPosition());

    }

    private void onLogIn() {
        // Login goes ahead only when isPasswordUnlocked returns true for this username. The local
        // password shadows the field and is read straight from the input.
        if (pinStore.isPasswordUnlocked(username)) {
            String password = passwordField.getText().toString();
            if (listener != null) {
                listener.onLoginRequested(username, password, false);
            }
        } else {
            // Logging in is disabled for this user
            DialogUtils.showDialogWithResIds(getActivity(), R.string.login_login_disabled_title,
                    R.string.login_login_disabled_message, R.string.ok_button, null);
        }
    }

    private void onRegister() {
        AppController.getInstance().startRegistration(getActivity());
    }

    private void onLearnMore() {
        AppController.getInstance().startLearnMore(getActivity());
    }

    private void resetState() {
        // Text changes made here are ignored
        try {
            ignoreTextChanges = true;
            validateUsernameField.setText(null);
            validateButton.setEnabled(false);

            passwordUsernameField.setText(null);
            passwordUsernameLabel.setText(null);
            passwordField.setText(null);
            logInButton.setEnabled(false);

            pinUsernameLabel.setText(null);
            pinField.setPIN(null);

            // Loaded before updateUsePinButton, which reads it.
            username = pinStore.getCurrentUser();
            updateFieldVisibility();
            updateUsePinButton();
            // setPinOnly rebuilds the page list, so it must come before any page position is
            // looked up. Page choice: with the lock on and a PIN that is not locked, go to the PIN
            // page; with the lock on otherwise, go to the password page; with the lock off, go to
            // the unknown panel.
            pagerAdapter.setPinOnly(pinStore.isLockEnabled());
            if (pinStore.isLockEnabled()) {
                if (pinStore.hasCredential(username) && pinStore.isPinUnlocked(username)) {
                    pager.setCurrentItem(pagerAdapter.getPinPanelPosition(), false);
                } else {
                    pager.setCurrentItem(pagerAdapter.getPasswordPanelPosition(), false);
                }
            } else {
                pager.setCurrentItem(pagerAdapter.getUnknownPanelPosition(), false);
            }

            if (!pinStore.isLockEnabled()) {
                // Only time out the site authentication while the lock is disabled.
                pinStore.startTimeout(CredentialManager.TimeoutType.SITE_AUTHENTICATION);
            } else {
                pinStore.cancelTimeout(CredentialManager.TimeoutType.SITE_AUTHENTICATION);
            }
        } finally {
            // Handle text changes again once the pending pager updates have run.
            pager.post(new Runnable() {
                @Override
                public void run() {
                    ignoreTextChanges = false;
                }
            });
        }
    }

    private void updateFieldVisibility() {
        if (pinStore.isLockEnabled()) {
            passwordUsernameField.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden views' space, so the panels do not shift
            // when the lock state changes.
            passwordUsernameLabel.setVisibility(View.INVISIBLE);
            pinUsernameLabel.setVisibility(View.INVISIBLE);
        } else {
            passwordUsernameField.setVisibility(View.INVISIBLE);
            passwordUsernameLabel.setVisibility(View.VISIBLE);
            pinUsernameLabel.setVisibility(View.VISIBLE);
        }
    }

    private void setUsernameText(String username) {
        passwordUsernameField.setText(username);
        passwordUsernameLabel.setText(username);
        pinUsernameLabel.setText(username);
    }

    private void updateValidateButton() {
        String username = validateUsernameField.getText().toString().trim();
        validateButton.setEnabled(!username.isEmpty());
    }

    private void updateLogInButton() {
        String password = passwordField.getText().toString();
        // The password is not trimmed, so spaces alone enable Log In. The username must be
        // non-null and non-empty.
        logInButton.setEnabled(username != null && !username.isEmpty() && !password.isEmpty());
    }

    private void updateUsePinButton() {
        // resetState uses the same lock, credential and PIN-lock test to pick the PIN page.
        if (pinStore.isLockEnabled() && pinStore.hasCredential(username) && pinStore.isPinUnlocked(username)) {
            usePinButton.setVisibility(View.VISIBLE);
            forgotPasswordButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            usePinButton.setVisibility(View.GONE);
            forgotPasswordButton.setGravity(Gravity.CENTER);
        }
    }

    private class SessionChangeListener extends AppController.ForegroundHooks {
        @Override
        public void onSessionChanged() {
            // This only flags the reset; the reset itself runs in onSaveInstanceState() before the state is saved.
            resetPending = true;
        }
    }

    private class SiteAuthResetListener extends CredentialManager.TimeoutListener {
        @Override
        public void onSiteAuthenticationTimeout() {
            // Return to the unknown user panel
            validateUsernameField.setText(null);
            pager.setCurrentItem(pagerAdapter.getUnknownPanelPosition());
            pinStore.startTimeout(CredentialManager.TimeoutType.SITE_AUTHENTICATION);
        }
    }

    private class LoginMethodListener extends CredentialManager.CredentialListener {
        @Override
        public void onEnabledChanged(boolean enabled) {
            // Reset the form now that the login method has changed
            resetState();

        }

        @Override
        public void onPinLocked(String user) {
            // Events for other users are ignored, and user must be non-null.
            if (user.equals(username)) {
                updateUsePinButton();

                // Show the password panel
                pager.setCurrentItem(pagerAdapter.getPasswordPanelPosition());
            }
        }

        @Override
        public void onPinUnlocked(String user) {
            if (user.equals(username)) {
                updateUsePinButton();
            }
        }

    }

    private class AuthResultListener extends UserController.UserObserver {

        @Override
        public void onSignIn(long userId, ApiException error) {

            // Only the default branch records a password failure; expired and offline errors do
            // not count.
            if (error != null) {
                // Login failed
                AlertDialog.Builder builder = DialogUtils.createBuilder(LoginFragment.this.getActivity());

                ApiException.ErrorType errorType = error.getErrorType();
                switch (errorType) {
                    case EXPIRED:
                        // Password has expired, offer to reset it
                        builder.setMessage(LoginFragment.this.getString(R.string.reset_password_password_expired_message,
                                username));
                        // The reset flow gets the password from the last attempt, whether it was
                        // typed or loaded by PIN.
                        builder.setPositiveButton(R.string.reset_password_reset_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppController appController = AppController.getInstance();
                                        appController.startResetPassword(LoginFragment.this.getActivity(), username, password,
                                                SecurityPolicy.createFirstLoginPolicy());
                                    }
                                });
                        break;
                    case OFFLINE:
                        builder.setTitle(R.string.login_connectivity_title);
                        builder.setMessage(R.string.login_connectivity_message);
                        builder.setPositiveButton(R.string.ok_button, null);
                        break;
                    default:
                        // Record the failed attempt
                        pinStore.recordPasswordFailure(username);
                        builder.setTitle(R.string.login_login_failed_title);
                        builder.setMessage(R.string.login_login_failed_message);
                        builder.setPositiveButton(R.string.ok_button, null);
                        break;
                    }

                builder.show();
            } else {
                // Successful login
                pinStore.cancelTimeout(CredentialManager.TimeoutType.SITE_AUTHENTICATION);
            }
        }

        @Override
        public void onSignOut(long userId) {
            super.onSignOut(userId);
            // Sign-out resets at once, unlike a session change, which waits for onSaveInstanceState().
            resetState();
        }
    }

    /**
     * A pager adapter for the three login panels. In pinOnly mode the unknown panel is left out.
     */
    static class LoginPagerAdapter extends ViewListPagerAdapter {

        private View unknownPanel;
        private View passwordPanel;
        private View pinPanel;

        /**
         * Page orders by flags: pinOnly gives password 0, PIN 1. Otherwise, with a PIN the order
         * is unknown 0, PIN 1, password 2, and without one it is unknown 0, password 1, PIN 2. The
         * position getters compute from the flags rather than looking panels up, so they hold only
         * while the list matches.
         */
        private boolean pinOnly;
        private boolean pinAvailable;

        /**
         * Creates a new LoginPagerAdapter with the three views.
         * @param unknownPanel the panel shown when the user login username is not known
         * @param passwordPanel the panel for password login
         * @param pinPanel the panel for PIN login
         */
        public LoginPagerAdapter(View unknownPanel, View passwordPanel, View pinPanel) {
            this.unknownPanel = unknownPanel;
            this.passwordPanel = passwordPanel;
            this.pinPanel = pinPanel;
        }

        /**
         * Sets whether to show the password and PIN panels only or all three panels.
         * @param pinOnly whether to show the password and PIN panels only
         */
        public void setPinOnly(boolean pinOnly) {
            this.pinOnly = pinOnly;
            // Remove all views and add them again in the correct order.
            clearViews();
            if (pinOnly) {
                addView(passwordPanel);
                addView(pinPanel);
            } else {
                addView(unknownPanel);
                addView(passwordPanel);
                addView(pinPanel);
            }
            notifyDataSetChanged();
        }

        /**
         * Sets whether a PIN is available for the current user. This method is a no-op for pinOnly mode.
         * @param pinAvailable true if a PIN is available and false otherwise
         */
        public void setPinAvailable(boolean pinAvailable) {
            this.pinAvailable = pinAvailable;
            // In pinOnly mode the flag is stored but the order is not changed, and the getters
            // ignore it there.
            if (!pinOnly) {
                // Put the PIN panel right after the unknown panel when a PIN is available, else the password panel.
                if (pinAvailable) {
                    // Removing and reinserting at 1 gives unknown, PIN, password from either
                    // previous order.
                    removeView(pinPanel);
                    insertView(pinPanel, 1);
                } else {
                    removeView(passwordPanel);
                    insertView(passwordPanel, 1);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the position of the unknown panel.
         * @return the position of the unknown panel, or -1 if it is not shown.
         */
        public int getUnknownPanelPosition() {
            return getCount() == 0 || pinOnly ? -1 : 0;
        }

        /**
         * Returns the position of the password panel.
         * @return the position of the password panel, or -1 if there are no pages.
         */
        public int getPasswordPanelPosition() {
            return getCount() == 0 ? -1 : pinOnly ? 0 : pinAvailable ? 2 : 1;
        }

        /**
         * Returns the position of the PIN panel.
         * @return the position of the PIN panel, or -1 if there are no pages.
         */
        public int getPinPanelPosition() {
            return getCount() == 0 ? -1 : !pinOnly && !pinAvailable ? 2 : 1;
        }

    }

    /**
     * A listener for login events.
     */
    public static interface LoginListener {

        /**
         * Informs the listener that the user is attempting to login with the provided credentials.
         * @param username the user name
         * @param password the password
         * @param pinUsed whether the PIN was used for the login
         */
        void onLoginRequested(String username, String password, boolean pinUsed);

    }
}
