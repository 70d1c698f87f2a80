/*
 * Runs the sign-in screen as a series of pages swapped into one container: LoginFragment, then,
 * after a first sign-in, the PIN offer, PIN entry and PIN confirmation. Sign-in results arrive
 * through a UserController observer, and a spinner dialog marks the sign-ins started here.
 * pinUsername tracks an open PIN offer across a restart and is cleared by registerPin, the single
 * exit of the offer. Entering and confirming a PIN stores it, a no stores an empty one, and a
 * timeout stores undecided.
 */
package com.qualedex.naga.controller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.task.UserController;

/**
 * The launcher. Signs the user in from LoginFragment and, after a first sign-in, offers a PIN. The
 * main screen opens once the user has a PIN or has declined it (AppController starts it); in
 * multi-user mode no PIN is offered and the choice is left undecided. The screen stays below the
 * others and shows again after a sign-out.
 */
public class LoginActivity extends android.support.v7.app.AppCompatActivity {

    private CredentialManager pinStore;
    private UserController.UserObserver signInListener;
    private ProgressDialog progressDialog;
    /**
     * The user being offered a PIN, or null.
     */
    private String pinUsername;
    /**
     * The first PIN entry, kept for comparison with the confirmation.
     */
    private String newPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getLayoutInflater().inflate(R.layout.login_activity, null);
        setContentView(root);
        // The pages flip their own roots in right-to-left languages, so their container is flipped
        // too.
        if (RtlHelper.isRightToLeft()) {
            RtlHelper.flipHorizontally(root.findViewById(R.id.login_content));
        }

        pinStore = new CredentialManager(this);
        pinStore.setTimeoutListener(new CredentialManager.TimeoutListener() {
            @Override
            public void onPinRegistrationTimeout() {
                // A timed-out offer is stored as undecided, so later sign-ins do not offer a PIN
                // again.
                registerPin("undecided");
            }
        });
        // The observer is removed again in onDestroy; without that, the shared UserController
        // would keep calling a destroyed screen.
        UserController.getInstance().addObserver(signInListener = new SignInListener());

        // A page restored by the system is a new instance that needs its listener again; a PIN
        // offer starts over.
        Fragment restored = (Fragment) getFragmentManager().findFragmentById(R.id.login_content);
        String username = savedInstanceState != null ? savedInstanceState.getString("pinUsername") : null;
        // A saved user means the activity was recreated during an offer, which then restarts from
        // the offer page rather than the page that was showing.
        if (username != null) {
            offerPin(username);
        } else if (restored instanceof LoginFragment) {
            ((LoginFragment) restored).setListener(new LoginRequestListener());
        } else {
            showLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserController.getInstance().removeObserver(signInListener);
        pinStore.shutdown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no offer is open, null is saved, which keeps a restored screen on the login page.
        outState.putString("pinUsername", pinUsername);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The PIN offer times out only after two idle minutes.
        pinStore.recordActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.login_settings_item:
                AppController.getInstance().startSettings(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void showPage(Fragment page) {
        // replace leaves a single page in the container and adds nothing to the back stack, so
        // Back leaves the screen rather than stepping through pages.
        getFragmentManager().beginTransaction().replace(R.id.login_content, page).commit();
    }

    private void showLogin() {
        LoginFragment login = new LoginFragment();
        login.setListener(new LoginRequestListener());
        showPage(login);
    }

    private void offerPin(String username) {
        pinUsername = username;
        OfferPinFragment offer = new OfferPinFragment();
        offer.setListener(new OfferPinFragment.OfferPinListener() {
            @Override
            public void onChoice(boolean yes) {
                if (yes) {
                    enterPin();
                } else {
                    // An empty PIN records that the user declined one.
                    registerPin("");
                }
            }
        });
        showPage(offer);
        // Activity is recorded before the timeout starts, so idle time is counted from when the
        // offer appears.
        pinStore.recordActivity();
        pinStore.startTimeout(CredentialManager.TimeoutType.PIN_REGISTRATION);
    }

    private void enterPin() {
        PinFragment enter = new PinFragment();
        enter.setListener(new PinFragment.PinListener() {
            @Override
            public void onPinEntered(String pin) {
                newPin = pin;
                confirmPin();
            }
        });
        showPage(enter);
    }

    private void confirmPin() {
        ConfirmPinFragment confirm = new ConfirmPinFragment();
        confirm.setListener(new ConfirmPinFragment.PinListener() {
            @Override
            public void onPinSubmitted(String pin) {
                // On a mismatch a message is shown and entry starts over; the next entry replaces
                // newPin.
                if (newPin.equals(pin)) {
                    registerPin(pin);
                } else {
                    Toast.makeText(LoginActivity.this, R.string.reset_pin_pins_not_matching_message,
                            Toast.LENGTH_SHORT).show();
                    enterPin();
                }
            }
        });
        showPage(confirm);
    }

    /**
     * Stores the choice; AppController then opens the main screen above this one, which goes back
     * to the login page for the next sign-in.
     */
    private void registerPin(String pin) {
        // The timeout is cancelled first so it cannot register undecided after the user has
        // chosen.
        pinStore.cancelTimeout(CredentialManager.TimeoutType.PIN_REGISTRATION);
        String username = pinUsername;
        pinUsername = null;
        // pinUsername is cleared and the login page shown before the choice is stored. This puts
        // the page in place under the main screen that registration leads to, and any later state
        // save carries no offer.
        showLogin();
        pinStore.registerCredential(username, pin);
    }

    private class LoginRequestListener implements LoginFragment.LoginListener {
        @Override
        public void onLoginRequested(String username, String password, boolean pinUsed) {
            UserController controller = UserController.getInstance();
            // signIn does nothing while someone is signed in, so no result would close the dialog.
            if (!controller.isSignedIn()) {
                progressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.reset_password_login_progress_message));
                // Not cancelable, so the dialog stays up until onSignIn closes it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                controller.signIn(username, password);
            }
        }
    }

    /**
     * Acts only on the sign-ins asked for here, not on those of the password reset flow, which
     * offers a PIN itself.
     */
    private class SignInListener extends UserController.UserObserver {
        @Override
        public void onSignIn(long userId, ApiException error) {
            // The dialog is cleared here, so a later sign-in started elsewhere finds none and is
            // ignored.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;

                if (error == null) {
                    String username = AppController.getInstance().getDatastore().getUser(userId).getUserName();
                    // Only a first sign-in finds no PIN record.
                    if (!pinStore.isRegistered(username) && !pinStore.isUndecided(username)) {
                        // With the lock disabled nobody is asked, and the user is stored as
                        // undecided at once.
                        if (pinStore.isLockEnabled()) {
                            offerPin(username);
                        } else {
                            pinStore.registerCredential(username, "undecided");
                        }
                    }
                }
            }
        }
    }
}
