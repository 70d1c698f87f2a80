/*
 * Runs the app's sign-in flows end to end under Robolectric: first launch, password and PIN
 * sign-in with their failure locks, PIN setup and change, form signing, the settings for mode and
 * environment, the pages open while signed out, and the idle sign-out. Each test starts from
 * AppJobs.launch and drives screens through view clicks and AppJobs helpers, then checks state in
 * the shared singletons UserController, AppController and AppSettings. Robolectric only records
 * the intents the app starts, so each test builds the next screen from the intent AppJobs.started
 * returns. Waits go through AppJobs.waitFor, because sign-in, syncing and screen changes finish
 * later than the click that starts them.
 */
package com.qualedex.naga;

import static com.qualedex.naga.AppJobs.DEMO_PASSWORD;
import static com.qualedex.naga.AppJobs.DEMO_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.net.Client;
import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.LearnMoreActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.controller.RegistrationActivity;
import com.qualedex.naga.controller.ResetPINActivity;
import com.qualedex.naga.controller.SettingsActivity;
import com.qualedex.naga.controller.SignatureActivity;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.task.UserController;
import com.qualedex.stubs.server.StandInServer;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginJobsTest {

    @Test
    public void startsAtTheLoginScreen() {
        // The app's start-up dialogs wait for the first screen to be up.
        boolean[] ready = new boolean[1];
        // The listener is registered before launch, so the flag can only be set by work done
        // during start-up; the assert after launch shows that it ran before launch returned.
        AppController.getInstance().addListener(new AppController.ForegroundHooks() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        // Launched with false, the screen opens on the username page and with nobody signed in.
        LoginActivity login = AppJobs.launch(false);
        assertTrue(ready[0]);
        assertTrue(login.findViewById(R.id.login_validate_username_field).isShown());
        assertFalse(UserController.getInstance().isSignedIn());
    }

    @Test
    public void signInLeadsToTheStudiesAndTheirForms() throws Exception {
        // A wrong password is refused and counted; five in a row lock password sign-in, the right
        // password included, until the lock time has passed. Then it signs in and clears the count.
        LoginActivity login = AppJobs.launch(false);
        // Five refused attempts in a row make the count reach 5, which is what turns on the
        // password lock checked by the next sign-in.
        for (int attempt = 1; attempt <= 5; attempt++) {
            // The lambda below needs an effectively final value, and attempt changes each pass, so
            // each pass takes its own copy.
            int count = attempt;
            AppJobs.logIn(login, DEMO_USER, "Wrong1234");
            // Waiting until the stored count equals this attempt's number makes each failure be
            // recorded before the next one is sent; after the fifth pass the count is 5.
            AppJobs.waitFor(() -> AppSettings.getAttemptCount(login, DEMO_USER, AppSettings.CredentialType.PASSWORD) == count);
        }
        // The correct password is refused here only because of the lock, and the dialog shows the
        // disabled message rather than the failed-login one.
        AppJobs.logIn(login, DEMO_USER, DEMO_PASSWORD);
        assertEquals(login.getString(R.string.login_login_disabled_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppJobs.settle();
        assertFalse(UserController.getInstance().isSignedIn());
        // Moving the stored lock time 60000 ms into the past makes the lock count as over without
        // the test waiting in real time.
        AppSettings.setDisableTime(login, DEMO_USER, AppSettings.CredentialType.PASSWORD,
                new Date(System.currentTimeMillis() - 60000));
        MainActivity main = AppJobs.signInToMain(login);
        // A successful sign-in resets the count from 5 to 0.
        assertEquals(0, AppSettings.getAttemptCount(login, DEMO_USER, AppSettings.CredentialType.PASSWORD));
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        // The list fills after sign-in, so the test waits until position 1 holds a Study before
        // casting it; only position 1 is checked.
        AppJobs.waitFor(() -> studies.getAdapter().getItem(1) instanceof Study);
        assertEquals("Digestive Health Diary Study", ((Study) studies.getAdapter().getItem(1)).getName());
        AppJobs.openStudy(main);
    }

    @Test
    public void firstSignInSetsAPinThatSignsInSignsFormsAndIsReset() throws Exception {
        // Launched with true, the first sign-in is offered a PIN before the main screen opens.
        LoginActivity login = AppJobs.launch(true);
        AppJobs.logIn(login, DEMO_USER, DEMO_PASSWORD);
        AppJobs.waitFor(() -> login.findViewById(R.id.offer_pin_yes_button) != null);
        // While the PIN offer is up, sign-in has not yet started the main screen.
        assertNull(AppJobs.started(MainActivity.class));
        login.findViewById(R.id.offer_pin_yes_button).performClick();
        // A confirmation that doesn't match asks for the PIN again.
        AppJobs.waitFor(() -> login.findViewById(R.id.enter_pin_field) != null);
        AppJobs.typePin(login, R.id.enter_pin_field, "1357");
        AppJobs.waitFor(() -> login.findViewById(R.id.confirm_pin_field) != null);
        AppJobs.typePin(login, R.id.confirm_pin_field, "1358");
        AppJobs.waitFor(() -> login.findViewById(R.id.enter_pin_field) != null);
        assertEquals(login.getString(R.string.reset_pin_pins_not_matching_message), ShadowToast.getTextOfLatestToast());
        AppJobs.typePin(login, R.id.enter_pin_field, "1357");
        AppJobs.waitFor(() -> login.findViewById(R.id.confirm_pin_field) != null);
        AppJobs.typePin(login, R.id.confirm_pin_field, "1357");
        // Only a confirmation that matches the first PIN finishes setup, and only then is the main
        // screen started.
        assertNotNull(AppJobs.started(MainActivity.class));

        // Signed out, the login screen offers the PIN page. Five wrong PINs lock the PIN: the
        // screen turns to the password page, and the right PIN, typed then, signs nobody in.
        UserController.getInstance().signOut();
        AppJobs.waitFor(() -> !UserController.getInstance().isSignedIn());
        // Five different wrong PINs push the PIN failure count from 0 to 5, one per entry.
        for (String wrong : new String[] {"2468", "1111", "2222", "3333", "4444"}) {
            AppJobs.typePin(login, R.id.login_pin_field, wrong);
        }
        assertEquals(5, AppSettings.getAttemptCount(login, DEMO_USER, AppSettings.CredentialType.PIN));
        assertTrue(login.findViewById(R.id.login_password_field).isShown());
        assertFalse(login.findViewById(R.id.login_pin_field).isShown());
        // This is the PIN set above, but the lock refuses it.
        AppJobs.typePin(login, R.id.login_pin_field, "1357");
        AppJobs.settle();
        assertFalse(UserController.getInstance().isSignedIn());

        // Once the lock time has passed, the PIN is offered again and signs in.
        AppSettings.setDisableTime(login, DEMO_USER, AppSettings.CredentialType.PIN,
                new Date(System.currentTimeMillis() - 200000));
        AppJobs.waitFor(() -> login.findViewById(R.id.login_use_pin_button).isShown());
        login.findViewById(R.id.login_use_pin_button).performClick();
        AppJobs.typePin(login, R.id.login_pin_field, "1357");
        Intent[] signedIn = new Intent[1];
        // The assignment inside the condition keeps the intent the wait found, and the one-element
        // array lets the lambda write it.
        AppJobs.waitFor(() -> (signedIn[0] = AppJobs.started(MainActivity.class)) != null);
        // The sign-in clears the failure counts; the user, whose PIN stays, stays listed.
        assertTrue(AppSettings.getUsernames(login).contains(DEMO_USER));

        // Sidebar "Change PIN": a wrong old PIN keeps the first page, then old, new and confirm.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn[0]).setup().get();
        main.findViewById(R.id.sidebar_reset_pin_button).performClick();
        ResetPINActivity reset = Robolectric.buildActivity(ResetPINActivity.class,
                AppJobs.started(ResetPINActivity.class)).setup().get();
        // A wrong old PIN leaves the screen on the old-PIN page, so the right one is typed into
        // the same field next.
        AppJobs.typePin(reset, R.id.reset_pin_enter_old_pin_field, "2468");
        AppJobs.typePin(reset, R.id.reset_pin_enter_old_pin_field, "1357");
        AppJobs.typePin(reset, R.id.reset_pin_enter_new_pin_field, "8642");
        AppJobs.typePin(reset, R.id.reset_pin_confirm_pin_field, "8642");
        assertTrue(reset.isFinishing());
        // A fresh CredentialManager reads the stored credential, so this shows the new PIN was
        // saved and is not only held by the screen.
        assertTrue(new CredentialManager(reset).checkCredential(DEMO_USER, "8642"));

        // A form that needs a signature opens the signature's PIN page: a wrong PIN doesn't sign it.
        AppJobs.openStudy(main);
        // This form needs a signature, so submitting it starts SignatureActivity for a result.
        FormActivity form = AppJobs.fill(main, "Weekly Wellbeing Review").get();
        form.findViewById(R.id.form_submit_button).performClick();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        // This was the PIN before the change, so it no longer signs, and the signature screen
        // stays open.
        AppJobs.typePin(signature, R.id.signature_method_pin_field, "1357");
        AppJobs.settle();
        assertFalse(signature.isFinishing());
        AppJobs.typePin(signature, R.id.signature_method_pin_field, "8642");
        // The signature screen finishes only after the current PIN.
        assertTrue(signature.isFinishing());
    }

    @Test
    public void settingsSwitchTheModeAndTheEnvironment() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        shadowOf(login).clickMenuItem(R.id.login_settings_item);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                AppJobs.started(SettingsActivity.class)).setup().get();
        // The settings screen's first fragment is its preference fragment, which holds the mode
        // and environment preferences.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);

        // The mode changes once confirmed, and the login screen turns to the personal mode's page.
        ListPreference mode = (ListPreference) fragment.findPreference(login.getString(R.string.settings_mode_key));
        // Calling the change listener directly runs the same path as picking the value; the mode
        // is only stored once the dialog it shows is confirmed.
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, login.getString(R.string.settings_mode_personal_value));
        assertFalse(AppSettings.isPersonalMode(login));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(() -> AppSettings.isPersonalMode(login)
                && login.findViewById(R.id.login_password_username_field).isShown());

        // The environment changes once the server of the new one accepts the login; then every
        // new client signs in there.
        StandInServer server = new StandInServer(0);
        try {
            // The host must be stored before the environment changes, because choosing the develop
            // value points the app at this host and the wait below expects LOCALHOST.
            login.getSharedPreferences("functional_test_properties", Context.MODE_PRIVATE).edit()
                    .putString("host_address", "127.0.0.1:" + server.getPort()).commit();
            ListPreference environment = (ListPreference) fragment.findPreference(
                    login.getString(R.string.settings_environment_key));
            environment.getOnPreferenceChangeListener().onPreferenceChange(environment,
                    login.getString(R.string.settings_environment_develop_value));
            AlertDialog authorization = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) authorization.findViewById(R.id.settings_environment_authorization_username_field))
                    .setText("pat@example.test");
            ((EditText) authorization.findViewById(R.id.settings_environment_authorization_password_field))
                    .setText("Sleep2025");
            authorization.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppJobs.waitFor(() -> AppSettings.getEnvironment(login) == Client.Environment.LOCALHOST);
            // The environment is stored in the app's settings and also set on Babbage, which the
            // clients read when they are created.
            assertEquals(Client.Environment.LOCALHOST, Babbage.getEnvironment());

            settings.finish();
            AppJobs.logIn(login, "pat@example.test", "Sleep2025");
            AppJobs.waitFor(() -> login.findViewById(R.id.offer_pin_yes_button) != null);
        } finally {
            // The server is stopped in finally, so a failing wait or assert does not leave it
            // running for later tests.
            server.stop();
        }
    }

    @Test
    public void registrationAndLearnMoreOpenSignedOut() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        login.findViewById(R.id.login_register_button).performClick();
        Intent request = AppJobs.started(RegistrationActivity.class);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, request).setup().get();
        WebView page = (WebView) registration.findViewById(R.id.registration_web_view);
        // The registration page loads exactly the URL passed in the intent's extra.
        assertEquals(request.getSerializableExtra("naga.registrationactivity.intent.extra.URL").toString(),
                shadowOf(page).getLastLoadedUrl());
        // The web view's user agent is set to the environment name reported by UserController.
        assertEquals(UserController.getInstance().getEnvironmentName(), page.getSettings().getUserAgentString());
        // Done closes the pages and tells the login screen's user to sign in.
        shadowOf(registration).clickMenuItem(R.id.registration_done_item);
        assertTrue(registration.isFinishing());
        assertEquals(login.getString(R.string.login_registration_completed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        login.findViewById(R.id.login_learn_more_button).performClick();
        LearnMoreActivity learnMore = Robolectric.buildActivity(LearnMoreActivity.class,
                AppJobs.started(LearnMoreActivity.class)).setup().get();
        assertFalse(learnMore.isFinishing());
    }

    @Test
    public void idleSessionSignsOut() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        // The idle timeout is lowered to 500 ms before sign-in, so the session times out while the
        // test waits, with no input.
        AppController.getInstance().idleTimeoutMs = 500;
        AppJobs.logIn(login, DEMO_USER, DEMO_PASSWORD);
        AppJobs.waitFor(() -> AppJobs.started(MainActivity.class) != null);
        AppJobs.waitFor(() -> !UserController.getInstance().isSignedIn());
        // After the idle sign-out the login screen is still open and not finishing.
        assertFalse(login.isFinishing());
    }
}
