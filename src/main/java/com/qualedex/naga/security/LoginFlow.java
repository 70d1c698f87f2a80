/*
 * Holds two lists, pending and completed steps, built from a SecurityPolicy and the user's stored
 * state. nextStep moves the front of pending to the end of completed, and goBack moves it back
 * again. Each move is reported to a LoginFlowListener, and an empty pending list completes the
 * flow. A separate idle timeout on its own Timer reports onTimedOut on the main thread. If the
 * user is in a PIN-choice step at that moment, the PIN is first marked undecided. Datastore,
 * UserController and CredentialManager are reached through Factory fields, and a new
 * CredentialManager is created for each use.
 */
package com.qualedex.naga.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.Factory;
import com.qualedex.naga.task.UserController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The login flow represents the chained series of steps shown to walk the user through the
 * authentication process.  This class sequences the steps and decides questions like whether the
 * password reset option is offered, when a PIN should be set, etc.  Configuration settings
 * provided by {@link SecurityPolicy} control the sequenced steps.
 */
public class LoginFlow {
    /**
     * The order in pendingSteps decides what comes next, not the order of this enum.
     */
    public enum LoginStep {
        EMAIL, SECURITY_QUESTION, PASSWORD, PIN, RESET_PASSWORD, OFFER_PIN, ENTER_PIN, CONFIRM_PIN
    }

    public interface LoginFlowListener {
        /**
         * Called when a credential is submitted and an online check is required.
         */
        void onCredentialSubmitted(String username, String password);

        /**
         * Called when the flow moves to a new step.  The screen will then either take control or
         * use {@link LoginFlow#nextStep()} to move the flow forward.
         *
         * @param step Calculated next step at the login flow.
         */
        void onStepChanged(LoginStep step);

        /**
         * Called when the flow is finished.
         */
        void onFlowComplete();

        void onMovedBack();

        /**
         * Called when the flow times out waiting for user input.
         */
        void onTimedOut();

        void onMaxAttemptsReached();
    }

    private Context context;
    private String username;
    private String password;
    private SecurityPolicy securityPolicy;
    private List<LoginStep> pendingSteps = new ArrayList<>();
    /**
     * The last element is the current step, which setPinChoice and currentStep read.
     */
    private List<LoginStep> completedSteps = new ArrayList<>();
    private LoginFlowListener listener;
    private boolean requiresOnlineCheck;
    /**
     * Kept in memory for this flow only, apart from the lock counters in CredentialManager.
     */
    private int failedAttempts;
    private int maxAttempts = 5;
    /**
     * Stays 0 until markActivity is called, so a timeout started before any activity fires at its
     * first check.
     */
    private long lastActivityMillis;
    /**
     * Five minutes by default. submitCredential lowers it to two minutes while the online check
     * runs.
     */
    private long timeoutMillis = 5 * 60 * 1000;
    private TimerTask timeoutTask;
    private Timer timer = new Timer();

    /**
     * By default these factories return the UserController and AppController singletons and a new
     * CredentialManager built from the Context passed as the first argument.
     */
    private Factory<UserController> userControllerProvider = new Factory<UserController>() {
        @Override
        public UserController create(Object... args) {
            return UserController.getInstance();
        }
    };
    private Factory<Datastore> datastoreProvider = new Factory<Datastore>() {
        @Override
        public Datastore create(Object... args) {
            return AppController.getInstance().getDatastore();
        }
    };
    private Factory<CredentialManager> credentialManagerProvider = new Factory<CredentialManager>() {
        @Override
        public CredentialManager create(Object... args) {
            return new CredentialManager((Context) args[0]);
        }
    };

    public LoginFlow(Context context, String username, String password, SecurityPolicy
            securityPolicy) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.securityPolicy = securityPolicy;
    }

    public void shutdown() { cancelTimeout(); timer.cancel(); }

    public String getUsername() {
        return username;
    }

    /**
     * Also reloads the password and appends the steps for the new user. buildSteps adds to
     * pendingSteps without clearing it, so a second call appends the steps again.
     */
    public void setUsername(String username) {
        this.username = username;
        loadStoredPassword();
        buildSteps();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Clears any PIN first when a PIN is to be offered, so registerCredential will later accept
     * the new one. The flow notifies and restarts the timeout only when an online check is
     * required and a listener is set. cancelTimeout must come before startTimeout, because
     * scheduleTimeout ignores calls while a task is pending.
     */
    public void submitCredential(String newUserPassword) {
        // when a PIN is to be offered, any existing PIN value is cleared first
        if (shouldOfferPin()) {
            clearPin();
        }
        if (requiresOnlineCheck && listener != null) {
            listener.onCredentialSubmitted(username, newUserPassword);
            setTimeoutMillis(2 * 60 * 1000);
            cancelTimeout();
            startTimeout();
        }
    }

    /**
     * Leaves the password unchanged when the datastore has no such user.
     */
    public void loadStoredPassword() {
        User user = datastoreProvider.create().getUser(username);
        if (user != null) {
            setPassword(user.getPassword());
        }
    }

    /**
     * Acts only while OFFER_PIN is the current step. Yes puts ENTER_PIN and then CONFIRM_PIN at
     * the front of pending, only once. No stores the empty value that marks a declined PIN and
     * drops both steps.
     */
    public void setPinChoice(boolean createPin) {
        if (!completedSteps.isEmpty() && completedSteps.get(completedSteps.size() - 1) ==
                LoginStep.OFFER_PIN) {
            if (createPin) {
                if (!pendingSteps.contains(LoginStep.ENTER_PIN)) {
                    pendingSteps.add(0, LoginStep.ENTER_PIN);
                    pendingSteps.add(1, LoginStep.CONFIRM_PIN);
                }
            } else {
                credentialManagerProvider.create(context).registerCredential(username, "");
                pendingSteps.remove(LoginStep.ENTER_PIN);
                pendingSteps.remove(LoginStep.CONFIRM_PIN);
            }
        }
    }

    public void storePin(String newPin) {
        credentialManagerProvider.create(context).registerCredential(username, newPin);
    }

    public void clearPin() {
        credentialManagerProvider.create(context).registerCredential(username,
                CredentialManager.NO_VALUE);
    }

    /**
     * Offered only to users not yet in the datastore, and only when the policy allows it.
     */
    public boolean canResetPassword(String username) {
        return isNewUser(username) && securityPolicy.getAllowPasswordReset();
    }

    public boolean getRequiresOnlineCheck() {
        return requiresOnlineCheck;
    }

    public void setRequiresOnlineCheck(boolean requiresOnlineCheck) {
        this.requiresOnlineCheck = requiresOnlineCheck;
    }

    /** The steps still to come; a screen that is recreated saves and restores them. */
    public List<LoginStep> getPendingSteps() {
        return pendingSteps;
    }

    /** The steps reached so far, the current one last; saved and restored like the pending ones. */
    public List<LoginStep> getCompletedSteps() {
        return completedSteps;
    }

    private boolean isNewUser(String username) {
        return datastoreProvider.create().getUser(username) == null;
    }

    private boolean hasPin(String username) {
        return credentialManagerProvider.create(context).isRegistered(username);
    }

    public void beginFlow() {
        // When EMAIL is queued, it is the only pending step; setUsername is what builds the rest.
        if (username == null || securityPolicy.getEmailRequirement() == SecurityPolicy.Requirement
                .YES) {
            pendingSteps.add(LoginStep.EMAIL);
        } else {
            buildSteps();
        }

        moveToNextStep();
    }

    public void nextStep() {
        moveToNextStep();
    }

    public void goBack() {
        moveToPreviousStep();
    }

    /**
     * Stops counting at maxAttempts and notifies only on the attempt that reaches it. Example: the
     * fifth failure calls onMaxAttemptsReached, and later ones do nothing.
     */
    public void recordFailedAttempt() {
        if (failedAttempts == maxAttempts) {
            return;
        }

        ++failedAttempts;
        if (failedAttempts == maxAttempts && listener != null) {
            listener.onMaxAttemptsReached();
        }
    }

    /**
     * Schedules the timeout as specified in the timeout property.
     */
    public void startTimeout() {
        scheduleTimeout(timeoutMillis);
    }

    /**
     * Stops the most recently scheduled timeout from occurring.
     */
    public synchronized void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = null;
    }

    /**
     * Updates the timestamp used to measure the idle time.
     */
    public void markActivity() {
        lastActivityMillis = System.currentTimeMillis();
    }

    public void setListener(LoginFlowListener listener) {
        this.listener = listener;
    }

    /**
     * A task that is already pending also uses the new value, since it reads timeoutMillis when it
     * fires.
     */
    void setTimeoutMillis(long millis) {
        this.timeoutMillis = millis;
    }

    /**
     * Returns whether a PIN should be offered, based on the security policy and whether a PIN is
     * already in place for the current user.
     */
    private boolean shouldOfferPin() {
        SecurityPolicy.Requirement pinRequirement = securityPolicy.getOfferPinRequirement();
        return (pinRequirement == SecurityPolicy.Requirement.YES) ||
                (pinRequirement == SecurityPolicy.Requirement.IF_PIN_NOT_SET && !hasPin(username));
    }

    /**
     * Generates and records the list of pending steps in this login flow process.  Call this when
     * the username won't be changed anymore.  If it changes after calling this method, the steps
     * might be incorrect.
     */
    private void buildSteps() {
        boolean newUser = isNewUser(username);
        // A new user gets no steps at all when password reset is allowed, so the flow completes at
        // once and requiresOnlineCheck keeps its old value.
        if (!newUser || !securityPolicy.getAllowPasswordReset()) {
            // step 1: security question
            SecurityPolicy.Requirement requirement = securityPolicy.getSecurityQuestionRequirement();
            // && binds tighter than ||, so this means YES, or IF_FIRST_LOGIN for a new user.
            if (requirement == SecurityPolicy.Requirement.YES || requirement == SecurityPolicy
                    .Requirement.IF_FIRST_LOGIN && newUser) {
                pendingSteps.add(LoginStep.SECURITY_QUESTION);
            }

            // step 2: password or PIN
            if (securityPolicy.getPinRequirement() == SecurityPolicy.Requirement.YES) {
                if (credentialManagerProvider.create(context).hasCredential(username)) {
                    pendingSteps.add(LoginStep.PIN);
                } else {
                    pendingSteps.add(LoginStep.PASSWORD);
                }
            }

            // step 3: password reset
            pendingSteps.add(LoginStep.RESET_PASSWORD);

            if (shouldOfferPin()) {
                // step 4: offer PIN
                pendingSteps.add(LoginStep.OFFER_PIN);

            }
            // an online check is required unless the user is already signed in
            requiresOnlineCheck = !(userControllerProvider.create().isSignedIn());

        }
    }


    /**
     * With nothing pending, every further call reports onFlowComplete again.
     */
    private void moveToNextStep() {
        if (!pendingSteps.isEmpty()) {
            LoginStep step = pendingSteps.remove(0);
            completedSteps.add(step);
            if (listener != null) {
                listener.onStepChanged(step);
            }
        } else if (listener != null) {
            listener.onFlowComplete();
        }
    }

    /**
     * Puts the current step back at the front of pending, so the next nextStep reports it again.
     * Does nothing when no step has been reached.
     */
    private void moveToPreviousStep() {
        if (!completedSteps.isEmpty()) {
            LoginStep step = completedSteps.remove(completedSteps.size() - 1);
            pendingSteps.add(0, step);
            if (listener != null) {
                listener.onMovedBack();
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException if no step has been reached yet.
     */
    private LoginStep currentStep() {
        return completedSteps.get(completedSteps.size() - 1);
    }

    /**
     * Ignores the call while a task is pending. The task reschedules itself for the rest of the
     * idle period. Example: with 300000 ms and activity 100000 ms before firing, elapsed is
     * 100000, so it waits 200000 ms more.
     */
    private synchronized void scheduleTimeout(final long millis) {
        if (timeoutTask != null) {
            return;
        }

        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (LoginFlow.this) {
                    // a task cancelled or replaced while starting leaves the flow to the other one
                    if (timeoutTask != this) {
                        return;
                    }
                    // clear the expired task
                    timeoutTask = null;

                    // check if user has been idle the entire time
                    long elapsed = System.currentTimeMillis() - lastActivityMillis;
                    if (elapsed >= timeoutMillis) {
                        // run the callback, forwarding it to the main thread
                        if (listener != null) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Timing out during a PIN-choice step stores the undecided
                                    // marker, after which CredentialManager.isUndecided reports
                                    // true for the user.
                                    switch (currentStep()) {
                                        case OFFER_PIN:
                                        case ENTER_PIN:
                                        case CONFIRM_PIN:
                                            credentialManagerProvider.create(context)
                                                    .registerCredential(username, "undecided");
                                    }
                                    listener.onTimedOut();
                                }
                            });

                        }
                    } else {
                        // there was activity, so wait for the remaining amount of idle time
                        scheduleTimeout(timeoutMillis - elapsed);
                    }
                }
            }
        };
        timer.schedule(timeoutTask, millis);
    }
}
