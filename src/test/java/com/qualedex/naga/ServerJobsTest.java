package com.qualedex.naga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.controller.ResetPasswordActivity;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.task.UserController;
import com.qualedex.stubs.server.StandInServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that reach the app's servers, run against the stand-in server (server-data.json). */
@RunWith(AppTestRunner.class)
public class ServerJobsTest {
    static final String USER = "pat@example.test";
    static final String PASSWORD = "Sleep2025";
    static final String EXPIRED_USER = "lee@example.test";
    static final String EXPIRED_PASSWORD = "Expired2019";
    private StandInServer server;

    /** Points the app at the stand-in through its own settings: the local environment and its host. */
    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, and the port actually used is read back through getPort() when the
        // host is written.
        server = new StandInServer(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("functional_test_properties", Context.MODE_PRIVATE).edit()
                .putString("host_address", "127.0.0.1:" + server.getPort()).commit();
        // Storing the develop environment before any test launches the app means the app first
        // starts already pointed at the host written above.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_environment_key),
                app.getString(R.string.settings_environment_develop_value)).commit();
    }

    @After
    public void stopServer() {
        // Stops the server after every test, whether it passed or failed.
        server.stop();
    }

    @Test
    public void signInSyncsTheStudiesAndTheirForms() throws Exception {
        MainActivity main = signIn();
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        // Checking the count first keeps getItem(1) from being called on a list that does not have
        // two items yet.
        AppJobs.waitFor(() -> studies.getAdapter().getCount() > 1 && studies.getAdapter().getItem(1) instanceof Study);
        assertEquals("Sleep Diary Study", ((Study) studies.getAdapter().getItem(1)).getName());
        ListView forms = AppJobs.openStudy(main);
        // formRows maps form names to their list positions; the study has exactly two forms, so
        // the wait ends once both are shown.
        AppJobs.waitFor(() -> AppJobs.formRows(forms).size() == 2);
        assertTrue(AppJobs.formRows(forms).keySet().containsAll(Arrays.asList("Sleep Diary", "Pain Score")));
    }

    @Test
    public void wrongPasswordIsRefusedAndAnExpiredOneIsChangedAfterTheSecurityQuestion() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        AppJobs.logIn(login, USER, "Sleep2024");
        // A wrong password ends in the failed-login dialog and leaves nobody signed in.
        dialog(login.getString(R.string.login_login_failed_message));
        assertFalse(UserController.getInstance().isSignedIn());

        // The server says the password has expired: the app offers to change it.
        AppJobs.logIn(login, EXPIRED_USER, EXPIRED_PASSWORD);
        // The expired-password message is formatted with the user's name, so the expected text
        // must be built the same way to match.
        dialog(login.getString(R.string.reset_password_password_expired_message, EXPIRED_USER))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // start keeps the ActivityController, because the screen is recreated later and only the
        // controller can do that.
        ActivityController<ResetPasswordActivity> screen = start(ResetPasswordActivity.class);
        ResetPasswordActivity reset = screen.get();

        // The server's security question; a wrong answer is refused, the right one leads on.
        AppJobs.waitFor(() -> reset.findViewById(R.id.security_question_label) != null && "In which city were you born?"
                .equals(((TextView) reset.findViewById(R.id.security_question_label)).getText().toString()));
        ((EditText) reset.findViewById(R.id.security_question_answer_field)).setText("York");
        // The first answer is refused and shows the error label; the second one leads to the
        // new-password page.
        reset.findViewById(R.id.security_question_validate_button).performClick();
        AppJobs.waitFor(() -> reset.findViewById(R.id.security_question_error_label).isShown());
        ((EditText) reset.findViewById(R.id.security_question_answer_field)).setText("leeds");
        reset.findViewById(R.id.security_question_validate_button).performClick();
        AppJobs.waitFor(() -> reset.findViewById(R.id.reset_password_new_password_field) != null);

        // The server refuses a password of the last three, then takes a new one and signs in with it.
        changePassword(reset, EXPIRED_PASSWORD);
        dialog(reset.getString(R.string.reset_password_password_reuse_message));
        changePassword(reset, "Leeds2026");
        dialog(reset.getString(R.string.reset_password_success_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(() -> UserController.getInstance().isSignedIn());

        // A PIN is offered; the screen is recreated (a rotation) on its confirmation step, which
        // still takes the PIN typed before.
        AppJobs.waitFor(() -> reset.findViewById(R.id.offer_pin_yes_button) != null);
        reset.findViewById(R.id.offer_pin_yes_button).performClick();
        AppJobs.waitFor(() -> reset.findViewById(R.id.enter_pin_field) != null);
        AppJobs.typePin(reset, R.id.enter_pin_field, "1357");
        AppJobs.waitFor(() -> reset.findViewById(R.id.confirm_pin_field) != null);
        // After recreate the controller holds a new activity, so the steps below use screen.get()
        // rather than reset.
        screen.recreate();
        assertTrue(screen.get().findViewById(R.id.confirm_pin_field).isShown());
        AppJobs.typePin(screen.get(), R.id.confirm_pin_field, "1357");
        // A fresh CredentialManager shows the PIN was stored for this user even though it was
        // confirmed on the recreated screen.
        assertTrue(new CredentialManager(screen.get()).checkCredential(EXPIRED_USER, "1357"));
        // The flow went on from the recreated step: with the PIN set, the screen finishes, as it
        // does without the recreation, and offers no PIN again.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void passwordIsChangedFromTheSidebarAfterTheOldOneAndThenSignsIn() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        AppJobs.logIn(login, USER, PASSWORD);
        // After the password sign-in, the main screen the app starts is opened and its sidebar
        // starts the password change.
        open(MainActivity.class).findViewById(R.id.sidebar_reset_password_button).performClick();
        // With no PIN set, the old password is asked for; the server checks it again with the new one.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        AppJobs.waitFor(() -> reset.findViewById(R.id.password_password_field) != null);
        ((EditText) reset.findViewById(R.id.password_password_field)).setText(PASSWORD);
        reset.findViewById(R.id.password_validate_button).performClick();
        AppJobs.waitFor(() -> reset.findViewById(R.id.reset_password_new_password_field) != null);
        changePassword(reset, "Sleep2026");
        dialog(reset.getString(R.string.reset_password_success_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(reset::isFinishing);

        // Signing out and back in with the new password shows that the server stored it.
        UserController.getInstance().signOut();
        AppJobs.waitFor(() -> !UserController.getInstance().isSignedIn());
        AppJobs.logIn(login, USER, "Sleep2026");
        open(MainActivity.class);
    }

    @Test
    public void forgottenPasswordIsSentByEmail() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        login.findViewById(R.id.login_forgot_password_button).performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        AppJobs.waitFor(() -> reset.findViewById(R.id.email_email_field) != null);
        // An address the server does not know shows the invalid-email message and does not leave
        // the page.
        submitEmail(reset, "nobody@example.test");
        AppJobs.waitFor(() -> reset.findViewById(R.id.email_invalid_email_message).isShown());
        submitEmail(reset, USER);
        dialog(reset.getString(R.string.reset_password_recover_password_succeeded_message))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server recorded exactly one reset email, for the known user, so the unknown address
        // triggered none.
        assertEquals(Arrays.asList(USER), server.getPasswordResetEmails());
        AppJobs.waitFor(reset::isFinishing);
    }

    /**
     * Types the address and submits it; the caller waits for whatever the server answers.
     */
    private static void submitEmail(ResetPasswordActivity reset, String email) {
        ((EditText) reset.findViewById(R.id.email_email_field)).setText(email);
        reset.findViewById(R.id.email_submit_button).performClick();
    }

    @Test
    public void formCompletedOfflineIsUploadedWhenTheConnectionReturnsAndMarkedSynced() throws Exception {
        MainActivity main = signIn();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION tells the app it is
        // offline; changing the shadow alone sends no broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        fillSleepDiary(main);
        AppJobs.settle();
        // While offline the submitted form stays on the device, so the server has no uploads for
        // the user.
        assertEquals(0, server.getOdmUploads(USER).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The same broadcast with the network restored is what makes the app send the stored form.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppJobs.waitFor(() -> server.getOdmUploads(USER).size() == 1);
        // Uploading alone is not enough: the test also waits until the datastore marks the form as
        // synced.
        AppJobs.waitFor(() -> syncedSleepDiaries() == 1);
    }

    @Test
    public void collectedDataIsUploadedToS3() throws Exception {
        MainActivity main = signIn();
        // This datastore is separate from the one the app uses, and it is disposed at the end of
        // the test.
        Datastore datastore = DatastoreFactory.create();
        Subject subject = datastore.getUser(USER).getSubjects().get(0);
        byte[] data = "sleep sensor readings".getBytes("UTF-8");
        subject.collectData(data, "public.data", "Night 1");

        // Android would start the transfer service that the S3 SDK asks for; Robolectric leaves it to us.
        Intent[] transfer = new Intent[1];
        // The S3 transfer asks for a service; the test takes its intent from the recorded started
        // services.
        AppJobs.waitFor(() -> (transfer[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
        // onStartCommand is called with flags 0 and start id 1, which makes the service run the
        // transfer the app queued.
        Robolectric.buildService(TransferService.class, transfer[0]).create().startCommand(0, 1);
        // The collected item is removed from the datastore once its upload is done, so an empty
        // queue means the transfer completed.
        AppJobs.waitFor(() -> datastore.getCollectedData().isEmpty());
        Map<String, byte[]> objects = server.getS3().getObjects();
        assertEquals(1, objects.size());
        // The single stored object has a key beginning with the subject's UUID path and holds the
        // bytes given to collectData.
        assertTrue(objects.keySet().iterator().next().startsWith("subjects/" + subject.getUUID() + "/"));
        assertArrayEquals(data, objects.values().iterator().next());
        datastore.dispose();
    }

    /** The Sleep Diaries that the server took, by the receipt kept with them. */
    private static int syncedSleepDiaries() {
        // Each call opens its own datastore and disposes it before returning, so repeated polling
        // by waitFor leaves nothing open.
        Datastore datastore = DatastoreFactory.create();
        int count = 0;
        for (Form form : datastore.getForms()) {
            // A form counts only with a successful last sync and a message that starts with
            // "ODM-"; one diary synced with a receipt gives 1, while a failed sync or another form
            // gives 0.
            if (form.getName().equals("Sleep Diary") && form.getLastSyncSuccess()
                    && form.getLastSyncMessage().startsWith("ODM-")) {
                count++;
            }
        }
        datastore.dispose();
        return count;
    }

    /** Opens the Sleep Diary of the study, answers it and submits it. */
    private static void fillSleepDiary(MainActivity main) throws Exception {
        // Opens the study and waits for the Sleep Diary row, whose position formRows supplies to
        // the item click.
        ListView forms = AppJobs.openStudy(main);
        AppJobs.waitFor(() -> AppJobs.formRows(forms).containsKey("Sleep Diary"));
        shadowOf(forms).performItemClick(AppJobs.formRows(forms).get("Sleep Diary"));
        FormActivity form = open(FormActivity.class);
        AppJobs.waitFor(() -> form.findViewById(R.id.text_field_field) != null);
        ((EditText) form.findViewById(R.id.text_field_field)).setText("Well, eight hours");
        // Settling after typing lets the pending work run before the form moves forward to the
        // submit page.
        AppJobs.settle();
        form.findViewById(R.id.form_forward_button).performClick();
        AppJobs.waitFor(() -> form.findViewById(R.id.form_submit_button).isShown());
        form.findViewById(R.id.form_submit_button).performClick();
        AppJobs.settle();
        // Submitting shows a confirmation dialog, and the form only finishes once it is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(form::isFinishing);
    }

    /**
     * The same password goes into both fields, so any refusal comes from the server and not from a
     * mismatch.
     */
    private static void changePassword(ResetPasswordActivity reset, String password) {
        ((EditText) reset.findViewById(R.id.reset_password_new_password_field)).setText(password);
        ((EditText) reset.findViewById(R.id.reset_password_confirm_password_field)).setText(password);
        reset.findViewById(R.id.reset_password_reset_button).performClick();
    }

    /** Waits for the app to show a dialog with this message. */
    private static AlertDialog dialog(String message) throws Exception {
        // String.valueOf turns a null message into text instead of throwing, and the dialog is
        // checked for null first because none may be shown yet.
        AppJobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private MainActivity signIn() throws Exception {
        AppJobs.logIn(AppJobs.launch(false), USER, PASSWORD);
        return open(MainActivity.class);
    }

    /** Waits for the app to start the screen, and opens it. */
    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        // The controller from start has already run setup, so the returned activity is created,
        // started and resumed.
        return start(screen).get();
    }

    /** Waits for the app to start the screen, and opens it; its controller can recreate it. */
    private static <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        Intent[] intent = new Intent[1];
        // The assignment inside the condition keeps the intent found, and the one-element array
        // lets the lambda write it.
        AppJobs.waitFor(() -> (intent[0] = AppJobs.started(screen)) != null);
        return Robolectric.buildActivity(screen, intent[0]).setup();
    }
}
