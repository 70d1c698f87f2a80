package com.qualedex.naga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.controller.AboutActivity;
import com.qualedex.naga.controller.AboutSectionActivity;
import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.HelpActivity;
import com.qualedex.naga.controller.LearnMoreActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.controller.RegistrationActivity;
import com.qualedex.naga.controller.ResetPINActivity;
import com.qualedex.naga.controller.ResetPasswordActivity;
import com.qualedex.naga.controller.SettingsActivity;
import com.qualedex.naga.controller.SettingsFragment;
import com.qualedex.naga.controller.SignatureActivity;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.security.SecurityPolicy;
import com.qualedex.naga.task.UserController;

import java.util.concurrent.CopyOnWriteArrayList;

/** Coordinates between displayed activities, form controllers and background services */
public class AppController {

    /** Receives notifications when the first screen is up and when a session starts */
    public static class ForegroundHooks {
        public void onReady() {
        }

        public void onSessionChanged() {
        }
    }

    /**
     * Set once by create(); a second create() throws instead of replacing it.
     */
    private static AppController instance;

    private Application application;
    private Datastore datastore;
    private CredentialManager userManager;

    private FormController formController;
    private UserController userController;
    /**
     * Copy-on-write, so a hook may add or remove listeners while notifyForeground() or
     * notifySessionChanged() is looping over them.
     */
    private CopyOnWriteArrayList<ForegroundHooks> listeners = new CopyOnWriteArrayList<ForegroundHooks>();

    private ProgressDialog migrationDialog;
    /**
     * Resumes minus pauses across all activities; above zero means some activity is between
     * onResume and onPause.
     */
    private int resumedCount;
    /**
     * Set while an ePRO alert is on screen and cleared by its OK button or its cancelling, so a
     * second alert is dropped rather than stacked.
     */
    private boolean eproAlertShown;

    /**
     * Only LoginActivity, MainActivity or FormActivity are tracked here; dialogs and new forms are
     * built on it, so screens such as settings or help never become their parent.
     */
    Activity currentActivity;
    private FormActivity formActivity;

    /**
     * Package-private so the instances can be swapped between construction and setUp() when the
     * constructor is used directly.
     */
    Factory<Datastore> datastoreFactory;
    Factory<CredentialManager> userManagerFactory;
    Factory<AlertDialog.Builder> dialogBuilderFactory;
    UserController.UserObserver syncListener;

    /* Session timeout */
    long idleTimeoutMs = 5 * 60 * 1000;
    /**
     * Armed for idleTimeoutMs (5 * 60 * 1000 = 300000 ms, five minutes) by onSessionStart(); its
     * expiry signs the user out through SessionExpiryCallback.
     */
    private TimeoutManager sessionTimer;

    /** Creates and initializes the singleton instance */
    public synchronized static AppController create(Application application, UserController userController, FormController controller) {
        if (instance != null) {
            throw new IllegalStateException("AppController instance already exists");
        }

        // setUp() runs only after the constructor because it calls the factories that the
        // constructor assigns.
        instance = new AppController(application, userController, controller);
        instance.setUp();
        return instance;
    }

    /**
     * Gets the singleton instance. Use this method to obtain a reference to the object created in
     * {@link #create(Application, UserController, FormController)}.
     */
    public static AppController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppController instance not created");
        }
        return instance;
    }

    AppController(final Application application, UserController userController,
            FormController controller) {
        this.application = application;

        this.userController = userController;
        this.formController = controller;

        datastoreFactory = new Factory<Datastore>() {
            @Override
            public Datastore create(Object... args) {
                return newDatastore(args);
            }

            public Datastore newDatastore(Object... args) {
                return DatastoreFactory.create();
            }
        };

        userManagerFactory = new Factory<CredentialManager>() {
            @Override
            public CredentialManager create(Object... args) {
                return newUserManager(args);
            }

            public CredentialManager newUserManager(Object... args) {
                // Reads the datastore field at call time, so setUp() must create the datastore
                // before the credential manager.
                return new CredentialManager(application, datastore);
            }
        };

        dialogBuilderFactory = new Factory<AlertDialog.Builder>() {
            @Override
            public AlertDialog.Builder create(Object... args) {
                return newBuilder(args);
            }

            public AlertDialog.Builder newBuilder(Object... args) {
                // args[0] must be a Context; calling with no argument throws
                // ArrayIndexOutOfBoundsException, and any other type throws ClassCastException.
                return DialogUtils.createBuilder((Context) args[0]);
            }
        };

        // Drives currentActivity, formActivity and resumedCount.
        application.registerActivityLifecycleCallbacks(new ActivityTracker());

        userController.addObserver(syncListener = new SyncListener());

        controller.addListener(new CurrentFormListener());

        sessionTimer = new TimeoutManager(new SessionExpiryCallback());
    }

    void setUp() {
        datastore = datastoreFactory.create();
        // Must follow the datastore line, because this factory hands the datastore field to
        // CredentialManager.
        userManager = userManagerFactory.create();
        userManager.setEnabled(true);

        userManager.setCredentialListener(new CredentialManager.CredentialListener() {
            @Override
            public void onPinUndecided(String username) {
                // Starts a session only for a signed-in user whose PIN is set or still undecided.
                if (shouldStartSession(username)) {
                    onSessionStart();
                }
            }

            @Override
            public void onPinSet(String username) {
                if (shouldStartSession(username)) {
                    onSessionStart();
                }
            }
        });
    }

    /** Performs required shutdown operations */
    public void dispose() {
        datastore.dispose();
    }

    /** Gets the singleton datastore. Must be called from the UI thread. */
    public Datastore getDatastore() {
        // Rejects every thread but the main one; FormPusher opens its own Datastore for its
        // background thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not called on the UI thread");
        }
        return datastore;
    }

    /** Generates a user-displayable identifier for a {@link User}. */
    public String getDisplayName(User user) {
        StringBuilder name = new StringBuilder();
        name.append(user.getUserName());

        String env = getEnvironmentBadge();
        // Demo mode and environments without a badge add nothing; otherwise user "jsmith" on
        // SANDBOX becomes "jsmith", a space, then the SANDBOX badge.
        if (env != null && env.length() != 0) {
            name.append(' ');
            name.append(env);
        }
        return name.toString();
    }

    private String getEnvironmentBadge() {
        String env = null;

        // Demo sessions never get a badge, whatever environment is configured.
        if (!userController.isDemo()) {
            switch (AppSettings.getEnvironment(application)) {
            case LOCALHOST:
                env = "Ð";
                break;
            case SANDBOX:
                env = "Ⓢ";
                break;
            case VALIDATION:
                env = "Ⓥ";
                break;
            case INNOVATE:
                env = "Ⓘ";
                break;
            default:
                break;
            }
        }
        return env;
    }

    /**
     * Adds a {@link ForegroundHooks} instance to the list of objects registered to receive
     * notifications that the view has entered and left the background.
     */
    public void addListener(ForegroundHooks listener) {
        // addIfAbsent keeps one entry per hook, so a hook registered twice is still notified once.
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes a {@link ForegroundHooks} listener.
     *
     * @see #addListener(ForegroundHooks)
     */
    public void removeListener(ForegroundHooks listener) {
        listeners.remove(listener);
    }

    /** Starts the main activity and attaches the current user ID as an intent extra */
    void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("naga.mainactivity.intent.extra.USER_ID", userController.getUserId());
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /** Starts the login activity in a new task, bringing it to the front if it already exists */
    void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed because reopenApp() passes the Application context, which is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Starts the registration activity and passes in configured URL and user agent string as intent
     * extras
     */
    public void startRegistration(Activity activity) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        intent.putExtra("naga.registrationactivity.intent.extra.URL", userController.getServerUrl());
        intent.putExtra("naga.registrationactivity.intent.extra.USER_AGENT",
                userController.getEnvironmentName());
        activity.startActivity(intent);
    }

    /** Starts the learn more activity */
    public void startLearnMore(Activity activity) {
        Intent intent = new Intent(activity, LearnMoreActivity.class);
        activity.startActivity(intent);
    }

    /** Starts the settings activity */
    public void startSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // Show only the settings fragment, without headers
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        activity.startActivity(intent);
    }

    /** Starts the about info activity */
    public void startAbout(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    public void startAboutSection(Activity activity, String title, String url, String text) {
        Intent intent = new Intent(activity, AboutSectionActivity.class);
        intent.putExtra("naga.aboutsectionactivity.intent.extra.TITLE", title);
        intent.putExtra("naga.aboutsectionactivity.intent.extra.URL", url);
        intent.putExtra("naga.aboutsectionactivity.intent.extra.TEXT", text);
        activity.startActivity(intent);
    }

    /** Starts the reset password activity, or tells the user that a connection is needed */
    public void startResetPassword(Activity activity, String userName, String oldPassword,
            SecurityPolicy flavor) {
        // The offline notice is built on currentActivity, not on the activity passed in.
        if (!userController.isOnline()) {
            AlertDialog.Builder dialog = dialogBuilderFactory.create(currentActivity);
            dialog.setMessage(R.string.reset_password_connectivity_message);
            dialog.setPositiveButton(R.string.ok_button, null);
            dialog.show();
        } else {
            Intent intent = new Intent(activity, ResetPasswordActivity.class);
            intent.putExtra("naga.resetpasswordactivity.intent.extra.USER_ID", userController.getUserId());
            // A null or empty user name or password is left out of the intent instead of being
            // sent as an empty extra.
            if (userName != null && !userName.isEmpty()) {
                intent.putExtra("naga.resetpasswordactivity.intent.extra.EMAIL", userName);
            }
            if (oldPassword != null && !oldPassword.isEmpty()) {
                intent.putExtra("naga.resetpasswordactivity.intent.extra.PASSWORD", oldPassword);
            }
            intent.putExtra("naga.resetpasswordactivity.intent.extra.FLAVOR", flavor);
            activity.startActivity(intent);
        }
    }

    /** Starts the reset PIN activity */
    public void startResetPin(Activity activity) {
        Intent intent = new Intent(activity, ResetPINActivity.class);
        intent.putExtra("naga.resetpinactivity.intent.extra.USER_ID", userController.getUserId());
        activity.startActivity(intent);
    }

    /** Starts the help activity */
    public void startHelp(Activity activity, Class screenClass, Subject subject) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("naga.helpactivity.intent.extra.SCREEN_CLASS", screenClass.getName());
        if (subject != null) {
            intent.putExtra("naga.helpactivity.intent.extra.SUBJECT_ID", subject.getID());
        }
        // Request code 2 is the one CurrentFormListener.onFormQuit() passes to finishActivity() to
        // close this screen.
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Starts the activity for filling out a form. Attaches all required information to the intent
     * as extras.
     */
    public void startForm(Activity activity, Form form) {
        Intent intent = new Intent(activity, FormActivity.class);
        intent.putExtra("naga.formactivity.intent.extra.FORM_ID", form.getID());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /** Starts the activity for collecting the user signature */
    public void startSignature(FormActivity activity, Form form) {
        Intent intent = new Intent(activity, SignatureActivity.class);
        intent.putExtra("naga.signatureactivity.intent.extra.USER_ID", userController.getUserId());
        intent.putExtra("naga.signatureactivity.intent.extra.FORM_ID", form.getID());
        // Request code 1 is the one onFormQuit() passes to finishActivity() to close the signature
        // screen.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Prompts the user to confirm a logout request (if signed in) and signs out.
     */
    public void confirmLogOut() {
        // A user who is not signed in gets no dialog and stays signed out.
        if (userController.isSignedIn()) {
            AlertDialog.Builder dialog = dialogBuilderFactory.create(currentActivity);
            dialog.setTitle(R.string.sidebar_log_out_confirm_title);
            dialog.setMessage(R.string.sidebar_log_out_confirm_message);
            dialog.setNegativeButton(R.string.no_button, null);
            dialog.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    userController.signOut();
                }
            });
            dialog.show();
        }
    }

    /** Shows the datastore migration message in a spinner progress dialog */
    void showMigrationDialog() {
        // At most one migration dialog; calls while one is shown do nothing.
        if (migrationDialog == null) {
            migrationDialog = new ProgressDialog(currentActivity,
                    ProgressDialog.STYLE_SPINNER);
            migrationDialog.setMessage(currentActivity.getString(R.string.app_datastore_migrating_message));
            // Not cancelable, so it stays until hideMigrationDialog().
            migrationDialog.setCancelable(false);
            migrationDialog.show();
        }
    }

    /** Dismisses the migration dialog */
    void hideMigrationDialog() {
        if (migrationDialog != null) {
            migrationDialog.cancel();
            // Cleared so the next showMigrationDialog() builds a fresh dialog.
            migrationDialog = null;
        }
    }

    /** Dialog to be shown when the Datastore can't be created */
    void showInitFailed(final Exception error) {
        AlertDialog.Builder dialog = dialogBuilderFactory.create(currentActivity);
        dialog.setTitle(R.string.app_babbage_init_failed_title);
        dialog.setMessage(R.string.app_babbage_init_failed_message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog has no other button and cannot be cancelled; this exception, thrown
                // uncaught on the UI thread, ends the app.
                throw new RuntimeException(error);
            }
        });
        dialog.show();
    }

    /**
     * Displays a dialog informing the user that the registration process has completed and that
     * they can sign in.
     */
    public void showRegistrationCompleted() {
        AlertDialog.Builder dialog = dialogBuilderFactory.create(currentActivity);
        dialog.setTitle(R.string.login_registration_completed_title);
        dialog.setMessage(R.string.login_registration_completed_message);
        dialog.setPositiveButton(R.string.ok_button, null);
        dialog.show();
    }

    /**
     * Displays an alert message about a form the user is not currently viewing, unless another
     * alert is already shown or the message is for a different signed-in user.
     */
    public void showEproAlert(long userId, long formId, String message) {
        // When nobody is signed in, the alert is shown whatever the user ID.
        if (!eproAlertShown && (!userController.isSignedIn() || userController.getUserId() == userId)) {
            Form currentForm = FormController.getInstance().getCurrentForm();
            // Skipped when the alert concerns the form currently being walked.
            if (currentForm == null || currentForm.getID() != formId) {
                AlertDialog.Builder dialog = dialogBuilderFactory.create(currentActivity);
                dialog.setTitle(R.string.app_epro_name);
                dialog.setMessage(message);
                dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eproAlertShown = false;
                    }
                });
                // Back or a touch outside cancels the alert instead of its OK button.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        eproAlertShown = false;
                    }
                });
                dialog.show();
                eproAlertShown = true;
            }
        }
    }

    /**
     * Brings the app back to the front when signed in, otherwise starts {@link LoginActivity}.
     */
    public void reopenApp() {
        if (userController.isSignedIn()) {
            // API 20 and above: the tracked activity is reordered to the front, which needs
            // currentActivity to be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // Bring the current activity back to the front
                Intent intent = new Intent(currentActivity,
                        currentActivity.getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("naga.mainactivity.intent.extra.USER_ID",
                        userController.getUserId());
                currentActivity.startActivity(intent);
            } else {
                // Below API 20 a form on screen is quit first, then MainActivity starts in a new
                // task.
                if (formActivity != null) {
                    formController.quitForm(formController.getCurrentForm());
                }

                Intent intent = new Intent(application,
                        MainActivity.class);
                // NEW_TASK is required when starting an activity from the Application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("naga.mainactivity.intent.extra.USER_ID",
                        userController.getUserId());
                application.startActivity(intent);
            }
        } else {
            startLoginActivity(application);
        }
    }

    /*
     * foreground/background activities
     */

    public synchronized boolean isInForeground() {
        return resumedCount > 0;
    }

    /** Resets the session timer */
    public void resetSessionTimer() {
        sessionTimer.resetTimer();
    }

    /** Notification of session expiration handler */
    private class SessionExpiryCallback implements TimeoutManager.TimeoutListener {
        @Override
        public void onTimeout() {
            userController.signOut();
        }
    }


    /** Tracks activities to determine what view is on screen and when the app is in the background */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedCount++;
            // Captured before the update so the check below sees the state from before this
            // resume.
            Activity previousActivity = currentActivity;

            if (activity instanceof LoginActivity || activity instanceof MainActivity
                    || activity instanceof FormActivity) {
                currentActivity = activity;
            }

            if (activity instanceof FormActivity) {
                // Kept apart from currentActivity so onFormQuit() can still finish the form screen
                // after another activity became current.
                formActivity = (FormActivity) activity;
            }

            // Indicate that the user is back
            if (previousActivity == null) {
                // Fires only while no tracked activity has resumed before; nothing in this class
                // sets currentActivity back to null.
                notifyForeground();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedCount--;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** Closes the form screens when the form being walked is quit or completed */
    private class CurrentFormListener extends FormController.FormListener {
        @Override
        public void onFormStarted(Form form) {
            startForm(currentActivity, form);
        }

        @Override
        public void onFormQuit(Form form) {
            // Closes only the screen showing this same form; quitting another form leaves it open.
            if (formActivity != null && formActivity.getForm().equals(form)) {
                // Close the help and signature screens started for result
                formActivity.finishActivity(2);
                formActivity.finishActivity(1);
                formActivity.finish();
                // Cleared so reopenApp() and later quit or complete events no longer see a form
                // screen.
                formActivity = null;
            }
        }

        @Override
        public void onFormCompleted(Form form) {
            if (formActivity != null && formActivity.getForm().equals(form)) {
                formActivity.finish();
                formActivity = null;
            }
        }
    }

    private boolean shouldStartSession(String username) {
        // True only when signed in and userManager reports the user as registered or undecided.
        return userController.isSignedIn()
                && (userManager.isRegistered(username) || userManager.isUndecided(username));
    }

    /*
     * Session timeout
     */
    private void onSessionStart() {
        // currentActivity must be set here, since MainActivity is started from it.
        notifySessionChanged();
        startMainActivity(currentActivity);
        // Restart the session timeout
        sessionTimer.start(idleTimeoutMs);
    }

    /** Stops the session timer */
    private void stopSessionTimer() {
        sessionTimer.stop();
    }

    private void notifyForeground() {
        for (ForegroundHooks listener : listeners) {
            listener.onReady();
        }
    }

    private void notifySessionChanged() {
        for (ForegroundHooks listener : listeners) {
            listener.onSessionChanged();
        }
    }

    /*
     * Notifications
     */
    private class SyncListener extends UserController.UserObserver {

        @Override
        public void onSignIn(long userId, ApiException error) {
            // A failed sign-in (non-null error) changes nothing here.
            if (error == null) {
                // Reread before getUser() so the datastore reflects the sign-in that just
                // finished.
                datastore.reread();
                userController.refreshSession();

                User user = datastore.getUser(userId);
                // Cleared before shouldStartSession() looks at this user's state.
                userManager.recordSignIn(user.getUserName());
                if (shouldStartSession(user.getUserName())) {
                    onSessionStart();
                }

            }
        }

        @Override
        public void onSignOut(long userId) {
            // A form still being walked is quit, which also closes its screen through
            // CurrentFormListener.
            Form stoppedForm = formController.getCurrentForm();
            if (stoppedForm != null) {
                formController.quitForm(stoppedForm);
            }
            // Stops the idle timer armed in onSessionStart().
            stopSessionTimer();
        }

        @Override
        public void onUserSyncFinished(ApiException error) {
            datastore.reread();
        }

        @Override
        public void onFormWillBeUpdated(long formId) {
            formController.quitFormById(formId);
        }

        @Override
        public void onFormWillBeRemoved(long formId) {
            if (currentActivity instanceof FormActivity) {
                // Pauses only when a form screen is the current activity.
                formController.pauseFormById(formId);
            }
        }
    }
}
