/*
 * Keeps one process-wide controller for the signed-in account. It chooses a network, offline or
 * demo Client, starts account tasks built by replaceable factories, and posts server-side changes
 * to observers on the main thread. Tasks receive observerSource, so each task reaches the
 * observers registered for whatever userId is current when it asks. The built-in SessionObserver
 * turns sign-in, sign-out and form sync events into updates of userId, syncingFormId and the
 * client. create must run exactly once before getInstance, and a second create throws.
 */
package com.qualedex.naga.task;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;
import com.qualedex.babbage.net.ClientFactory;
import com.qualedex.naga.DelayedTaskRunner;
import com.qualedex.naga.Factory;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserController  {

    /**
     * Set once by create and never cleared here, so getInstance throws only until the first
     * create.
     */
    private static UserController instance;

    /**
     * Id of the signed-in account, or -1 when signed out. It also serves as the key for
     * keyedOperations and for observer lookup.
     */
    private long userId = -1;
    /**
     * The form being synced; set and cleared only by SessionObserver, -1 means none.
     */
    private long syncingFormId = -1;

    private Handler handler;
    /**
     * Holds UserSyncTasks keyed by user id. isPending asks it whether one is scheduled for the
     * current userId, and refreshSession uses that to avoid queueing a second sync for the same
     * account.
     */
    private DelayedTaskRunner keyedOperations;

    private Application application;

    /**
     * Supplies reachability to isOnline and selectClient. Its onReachabilityChanged override in
     * ConnectivityListener informs mode listeners and swaps the client.
     */
    ConnectivityReceiver connectivity;
    /**
     * A CopyOnWriteArrayList lets ConnectivityListener iterate while other threads add or remove
     * listeners.
     */
    private List<ModeListener> modeListeners;

    /**
     * Observers are registered either with add or under a user id with put. Every notification
     * fetches its recipients with collect and a user id.
     */
    private ItemStore<UserObserver> observers;
    private ListenerSource observerSource;
    UserObserver defaultObserver;

    Client client;
    Factory<ClientFactory> clientFactory;
    /**
     * Each factory turns a positional Object array into a task. The argument order at every create
     * call must match the casts below, because a mismatch fails only at run time with a
     * ClassCastException or an ArrayIndexOutOfBoundsException.
     */
    Factory<LoginTask> loginFactory;
    Factory<OpenSessionTask> signInFactory;
    Factory<FetchSecurityQuestionTask> verifyFactory;
    Factory<PasswordRecoveryTask> recoveryFactory;
    Factory<ChangePasswordTask> changePasswordFactory;
    Factory<PasswordResetTask> passwordResetFactory;
    Factory<UserSyncTask> refreshFactory;
    Factory<FormSyncTask> syncFactory;
    
    public static interface ModeListener {
        void onModeChanged(boolean online);
    }

    public static interface AuthCallback {
        void onVerifyResult(String question, ApiException error);
    }

    public static interface RecoveryCallback {
        void onRecoveryResult(ApiException error);
    }

    public static interface ResultCallback {
        void onChangeResult(ApiException error);
    }

    public static interface LoginCallback {
        void onLoginResult(ApiException error);
    }

    /**
     * Every callback has an empty body, so a subclass overrides only the events it needs.
     */
    public static class UserObserver {
        public void onSignInStarted() { }
        public void onSignIn(long userId, ApiException error) { }
        public void onSignOut(long userId) { }
        public void onPasswordResetStarted() { }
        public void onPasswordResetResult(ApiException error) { }
        public void onUserSyncStarted() { }
        public void onUserSyncFinished(ApiException error) { }
        public void onSubjectsLoadStarted() { }
        public void onSubjectsLoaded(List<Long> subjectIds, ApiException error) { }
        public void onSubjectFormsLoadStarted(long subjectId) { }
        public void onSubjectFormsLoaded(long subjectId, List<Long> formIds, ApiException error) { }
        public void onFormsSyncStarted(List<Long> formIds) { }
        public void onFormsSynced(List<Long> syncedFormIds, Map<Long, ApiException> errors) { }
        public void onFormSyncStarted(long formId) { }
        public void onFormSyncFinished(long formId, ApiException error) { }
        public void onAccountChanged(long userId) { }
        public void onAccountSwitched(long userId) { }
        public void onFormWillBeUpdated(long formId) { }
        public void onFormWasUpdated(long formId) { }
        public void onFormWillBeRemoved(long formId) { }
        public void onStudyWillBeRemoved(long studyId) { }
        public void onSubjectWillBeRemoved(long subjectId) { }
        public void onCrfVersionChanged() { }
        public void onStudyConfigurationUpdated(long studyId) { }
    }

    /**
     * synchronized makes the existence check and the assignment one step for concurrent callers of
     * create.
     */
    public static synchronized UserController create(Application app) {
        if(instance != null)
            throw new IllegalStateException("UserController instance already exists");
        instance = new UserController(app);
        return instance;
    }

    public static UserController getInstance() {
        if(instance == null)
            throw new IllegalStateException("UserController instance not created");
        return instance;
    }

    /**
     * Package-visible constructor. Only create also stores the result as the singleton.
     */
    UserController(Application app) {
        keyedOperations = new DelayedTaskRunner("UserControllerKeyedOperationHandler");

        modeListeners = new CopyOnWriteArrayList<>();

        application = app;
        observers = new ItemStore<>();
        // Bound to the main looper, so every notify method below runs observer callbacks on the
        // main thread whatever thread calls it.
        handler = new Handler(Looper.getMainLooper());

        clientFactory = new Factory<ClientFactory>() {
            @Override
            public ClientFactory create(Object... params) {
                return ClientFactory.getInstance();
            }
        };
        loginFactory = new Factory<LoginTask>() {
            @Override
            public LoginTask create(Object... params) {
                String user = (String)params[0];
                String password = (String)params[1];
                Client.Environment environment = (Client.Environment)params[2];
                Client client = (Client)params[3];
                LoginCallback callback = (LoginCallback)params[4];
                return new LoginTask(client, environment, user, password, callback);
            }
        };
        signInFactory = new Factory<OpenSessionTask>() {
            @Override
            public OpenSessionTask create(Object... params) {
                String user = (String)params[0];
                String password = (String)params[1];
                Client client = (Client)params[2];
                ListenerSource listener = (ListenerSource)params[3];
                return new OpenSessionTask(client, user, password, listener);
            }
        };
        verifyFactory = new Factory<FetchSecurityQuestionTask>() {
            @Override
            public FetchSecurityQuestionTask create(Object... params) {
                String email = (String)params[0];
                Client client = (Client)params[1];
                AuthCallback callback = (AuthCallback)params[2];
                return new FetchSecurityQuestionTask(client, email, callback);
            }
        };
        recoveryFactory = new Factory<PasswordRecoveryTask>() {
            @Override
            public PasswordRecoveryTask create(Object... params) {
                String user = (String)params[0];
                String answer = (String)params[1];
                Client client = (Client)params[2];
                RecoveryCallback callback = (RecoveryCallback)params[3];
                return new PasswordRecoveryTask(client, user, answer, callback);
            }
        };
        changePasswordFactory = new Factory<ChangePasswordTask>() {
            @Override
            public ChangePasswordTask create(Object... params) {
                String email = (String)params[0];
                Client client = (Client)params[1];
                String oldPassword = (String)params[2];
                String newPassword = (String)params[3];
                ResultCallback callback = (ResultCallback)params[4];
                return new ChangePasswordTask(client, email, oldPassword, newPassword, callback);
            }
        };
        passwordResetFactory = new Factory<PasswordResetTask>() {
            @Override
            public PasswordResetTask create(Object... params) {
                String user = (String)params[0];
                Client client = (Client)params[1];
                ListenerSource listener = (ListenerSource)params[2];
                return new PasswordResetTask(client, user, listener);
            }
        };
        refreshFactory = new Factory<UserSyncTask>() {
            @Override
            public UserSyncTask create(Object... params) {
                Client client = (Client)params[0];
                Long userId = (Long)params[1];
                ListenerSource listener = (ListenerSource)params[2];
                return new UserSyncTask(client, userId, listener);
            }
        };
        syncFactory = new Factory<FormSyncTask>() {
            @Override
            public FormSyncTask create(Object... params) {
                List<Long> formIds = (List<Long>)params[0];
                Client client = (Client)params[1];
                ListenerSource listener = (ListenerSource)params[2];
                return new FormSyncTask(client, formIds, listener);
            }
        };

        // The client is created before the connectivity receiver is registered, so a reachability
        // callback that reads client.getClientType already finds one.
        initNetworkClient();
        connectivity = new ConnectivityListener(application);
        connectivity.register();

        observerSource = new ObserverProvider();
        // The default observer keeps userId, the client and syncingFormId in step with sign-in and
        // sign-out events.
        addObserver(defaultObserver = new SessionObserver());
    }

    public boolean isOnline() {
        return connectivity.isNetworkReachable();
    }

    /**
     * Any id of zero or below, including the initial -1, counts as signed out.
     */
    public boolean isSignedIn() {
        return userId > 0;
    }

    public boolean isDemo() {
        return client.getClientType() == Client.ClientType.DEMO;
    }

    /**
     * Checks keyedOperations under the current userId, so after sign-out it asks about key -1.
     */
    public boolean isPending() {
        return keyedOperations.isScheduled(userId);
    }

    public long getUserId() {
        return userId;
    }

    public long getSyncingFormId() {
        return syncingFormId;
    }

    /**
     * Returns the client's API version.
     */
    public String getEnvironmentName() {
        return client.getApiVersion();
    }

    public URL getServerUrl() {
        return client.getBaseUrl();
    }

    /**
     * The controller's current client is passed whatever environment is given; the environment
     * only goes into the LoginTask. userId and the client field are left unchanged here.
     */
    public void login(String user, String password, Client.Environment environment, LoginCallback callback) {
        loginFactory.create(user, password, environment, client, callback).start();
    }

    /**
     * Does nothing while already signed in.
     */
    public void signIn(String user, String password) {
        if(!isSignedIn()) {
            // reconnect picks the demo client when the ClientFactory reports a demo account for
            // this user, and otherwise picks network or offline by reachability. It binds a
            // SessionListener to the userId at this moment, which is not above zero.
            // SessionObserver.onSignIn later reconnects with the real id.
            reconnect(clientFactory.create().hasDemoAccount(application, user));
            signInFactory.create(user, password, client, observerSource).start();
        }
    }

    /**
     * Only posts the sign-out notice. userId and the client are reset when the posted runnable
     * reaches SessionObserver.onSignOut, so isSignedIn stays true until the main thread runs it.
     */
    public void signOut() {
        if(isSignedIn()) {
            notifySignOut(userId);
        }
    }

    /**
     * For an address of a demo account, a demo client is used for this lookup only, and the
     * controller's own client stays as it is. recoverAccount and changePassword follow the same
     * pattern.
     */
    public void verifyEmail(String email, AuthCallback callback) {
        Client clientToUse = client;
        if(clientFactory.create().hasDemoAccount(application, email)) {
            clientToUse = selectClient(true);
        }
        verifyFactory.create(email, clientToUse, callback).start();
    }

    public void recoverAccount(String user, String answer, RecoveryCallback callback) {
        Client clientToUse = client;
        if(clientFactory.create().hasDemoAccount(application, user)) {
            clientToUse = selectClient(true);
        }
        recoveryFactory.create(user, answer, clientToUse, callback).start();
    }

    public void changePassword(String email, String oldPassword, String newPassword, ResultCallback callback) {
        Client clientToUse = client;
        if(clientFactory.create().hasDemoAccount(application, email)) {
            clientToUse = selectClient(true);
        }
        changePasswordFactory.create(email, clientToUse, oldPassword, newPassword, callback).start();
    }

    /**
     * Uses the current client even for a demo account, unlike verifyEmail.
     */
    public void requestPasswordReset(String email) {
        passwordResetFactory.create(email, client, observerSource).start();
    }

    /**
     * Example: with userId 42 and a sync still scheduled under key 42, the call does nothing;
     * otherwise a UserSyncTask is queued under 42. Unlike the other actions, the task is handed to
     * keyedOperations and not started directly.
     */
    public void refreshSession() {
        if(!isPending()) {
            UserSyncTask task = refreshFactory.create(client, userId, observerSource);
            keyedOperations.schedule(userId, task);
        }
    }

    public void syncItems(List<Long> items) {
        syncFactory.create(items, client, observerSource).start();
    }

    /**
     * Ignored unless userId matches the signed-in account. A removal maps to onAccountChanged and
     * anything else to onAccountSwitched, and each receives itemId, not userId.
     */
    public void onSessionChanged(long userId, long itemId, boolean isRemoval) {
        if(this.userId == userId) {
            if(isRemoval) {
                notifyAccountChanged(itemId);
            } else {
                notifyAccountSwitched(itemId);
            }
        }
    }

    /**
     * The contains check keeps each listener at most once, and synchronized makes the check and
     * the add one step for callers of this method.
     */
    public synchronized void addModeListener(ModeListener listener) {
        if(!modeListeners.contains(listener)) {
            modeListeners.add(listener);
        }
    }

    public synchronized void removeModeListener(ModeListener listener) {
        modeListeners.remove(listener);
    }

    /**
     * add registers the observer without a user id, while addObserverFor files it under one.
     */
    public synchronized void addObserver(UserObserver observer) {
        observers.add(observer);
    }

    public synchronized void addObserverFor(long userId, UserObserver observer) {
        observers.put(userId, observer);
    }

    public synchronized void removeObserver(UserObserver observer) {
        observers.remove(observer);
    }

    /**
     * Replaces the client field and gives the new client a SessionListener tied to the current
     * userId. Events from a listener whose id no longer matches userId are dropped.
     */
    private void reconnect(boolean isDemo) {
        client = selectClient(isDemo);
        client.setListener(new SessionListener(userId));
    }

    /**
     * Demo takes priority over reachability: demo gives DEMO; otherwise NETWORK when online and
     * OFFLINE when not.
     */
    private Client selectClient(boolean isDemo) {
        Client.ClientType clientType = Client.ClientType.NETWORK;
        if(isDemo) {
            clientType = Client.ClientType.DEMO;
        } else {
            if(!isOnline()) clientType = Client.ClientType.OFFLINE;
        }
        return clientFactory.create().getClient(clientType);
    }

    /**
     * Always picks NETWORK regardless of reachability, and attaches no SessionListener, unlike
     * reconnect.
     */
    private void initNetworkClient() {
        client = clientFactory.create().getClient(Client.ClientType.NETWORK);
    }

    /**
     * Collects observers by the id captured when signOut ran, not by the field, so observers filed
     * under that id are reached even if the field changed before the runnable ran.
     */
    private void notifySignOut(final long userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(userId)) {
                    observer.onSignOut(userId);
                }
            }
        });
    }

    /**
     * Recipients are looked up by the live userId when the runnable runs. The parameter named
     * userId carries the itemId passed by onSessionChanged.
     */
    private void notifyAccountChanged(final long userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onAccountChanged(userId);
                }
            }
        });
    }

    private void notifyAccountSwitched(final long userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onAccountSwitched(userId);
                }
            }
        });
    }

    /**
     * Returns before the observers run, unlike the two AndWait variants.
     */
    private void notifyFormWillBeUpdated(final long formId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onFormWillBeUpdated(formId);
                }
            }
        });
    }

    // Blocks the calling thread until the observers were notified on the main thread.
    private void notifyFormWasUpdatedAndWait(final long formId) {
        // The isDone check under the task's lock covers the case where the main thread finished
        // before this thread reached wait; without it, wait would have no notify left to wake it.
        // An interrupt ends the wait early and is swallowed, so the method can then return before
        // the observers ran.
        FormUpdateNotifier task = new FormUpdateNotifier(formId);
        handler.post(task);
        synchronized(task) {
            if(!task.isDone()) {
                try {
                    task.wait();
                } catch(InterruptedException ignore) {
                }
            }
        }
    }

    // Blocks the calling thread until the observers were notified on the main thread.
    private void notifyFormWillBeRemovedAndWait(final long formId) {
        // Same handshake as notifyFormWasUpdatedAndWait, with FormRemovalNotifier delivering
        // onFormWillBeRemoved.
        FormRemovalNotifier task = new FormRemovalNotifier(formId);
        handler.post(task);
        synchronized(task) {
            if(!task.isDone()) {
                try {
                    task.wait();
                } catch(InterruptedException ignore) {
                }
            }
        }
    }

    private void notifyStudyWillBeRemoved(final long studyId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onStudyWillBeRemoved(studyId);
                }
            }
        });
    }

    private void notifySubjectWillBeRemoved(final long subjectId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onSubjectWillBeRemoved(subjectId);
                }
            }
        });
    }

    private void notifyCrfVersionChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onCrfVersionChanged();
                }
            }
        });
    }

    /**
     * Maps the client's onStudyConfigurationWasUpdated to the observers'
     * onStudyConfigurationUpdated.
     */
    private void notifyStudyConfigurationUpdated(final long studyId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onStudyConfigurationUpdated(studyId);
                }
            }
        });
    }

    /**
     * Runs on the main thread and sets done under its own lock, which is what
     * notifyFormWillBeRemovedAndWait waits on.
     */
    private class FormRemovalNotifier implements Runnable {

        /**
         * Written in run and read by the waiting thread, both under this notifier's own monitor,
         * so the value is visible across the two threads.
         */
        private boolean done = false;
        private long formId;

        public FormRemovalNotifier(long formId) {
            this.formId = formId;
        }

        @Override
        public void run() {
            synchronized(this) {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onFormWillBeRemoved(formId);
                }
                done = true;
                notify();
            }
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * Same structure as FormRemovalNotifier but delivers onFormWasUpdated. The waiter depends on
     * done being set and notify being called inside the same synchronized block.
     */
    private class FormUpdateNotifier implements Runnable {

        private boolean done = false;
        private long formId;

        public FormUpdateNotifier(long formId) {
            this.formId = formId;
        }

        @Override
        public void run() {
            synchronized(this) {
                for(UserObserver observer : observers.collect(UserController.this.userId)) {
                    observer.onFormWasUpdated(formId);
                }
                done = true;
                notify();
            }
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * The only code that writes userId and syncingFormId; the sign-in and sign-out handlers also
     * replace the client.
     */
    private class SessionObserver extends UserObserver {

        @Override
        public void onSignIn(long userId, ApiException error) {
            // userId is stored before reconnect, so the new SessionListener is bound to the
            // signed-in id. isDemo reads the client chosen in signIn, which keeps a demo session
            // on the demo client. On error the client falls back to the network one, but userId
            // keeps the value passed in.
            UserController.this.userId = userId;
            
            UserController.this.reconnect(isDemo());
            if (error != null) {
                initNetworkClient();
            }
        }
        @Override
        public void onSignOut(long userId) {
            // Returns to the signed-out state. No SessionListener is attached to the network
            // client here.
            UserController.this.userId = -1;
            UserController.this.initNetworkClient();
        }
        @Override
        public void onFormSyncStarted(long formId) {
            // Holds only the latest form. A finish for any form clears it; for example, start 5,
            // start 7, finish 5 leaves -1.
            syncingFormId = formId;
        }
        @Override
        public void onFormSyncFinished(long formId, ApiException error) {
            syncingFormId = -1;
        }
    }

    /**
     * Every callback is dropped unless the controller's userId still equals the id captured at
     * construction. A client kept from an earlier session therefore cannot notify the observers of
     * the current one.
     */
    private class SessionListener implements Client.ClientListener {

        private long accountId;

        public SessionListener(long userId) {
            this.accountId = userId;
        }

        @Override
        public void onFormWillBeUpdated(long formId) {
            if(UserController.this.userId == accountId) {
                notifyFormWillBeUpdated(formId);
            }
        }

        /**
         * Update and removal events block the client's calling thread until the observers have
         * run; the other events return at once.
         */
        @Override
        public void onFormWasUpdated(long formId) {
            if(UserController.this.userId == accountId) {
                notifyFormWasUpdatedAndWait(formId);
            }
        }

        @Override
        public void onFormWillBeRemoved(long formId) {
            if(UserController.this.userId == accountId) {
                notifyFormWillBeRemovedAndWait(formId);
            }
        }

        @Override
        public void onStudyWillBeRemoved(long studyId) {
            if(UserController.this.userId == accountId) {
                notifyStudyWillBeRemoved(studyId);
            }
        }

        @Override
        public void onSubjectWillBeRemoved(long subjectId) {
            if(UserController.this.userId == accountId) {
                notifySubjectWillBeRemoved(subjectId);
            }
        }

        @Override
        public void onCrfVersionChanged() {
            if(UserController.this.userId == accountId) {
                notifyCrfVersionChanged();
            }
        }

        @Override
        public void onStudyConfigurationWasUpdated(long studyId) {
            if(UserController.this.userId == accountId) {
                notifyStudyConfigurationUpdated(studyId);
            }
        }
    }

    /**
     * Evaluated on every call, so a task holding this source reaches the observers for whichever
     * userId is current when it asks, not when it was created.
     */
    private class ObserverProvider implements ListenerSource {

        @Override
        public List<UserObserver> getListeners() {
            return observers.collect(userId);
        }
    }

    private class ConnectivityListener extends ConnectivityReceiver {

        public ConnectivityListener(Context context) {
            super(context);
        }

        @Override
        protected void onReachabilityChanged(boolean reachable) {
            for(ModeListener listener : modeListeners) {
                listener.onModeChanged(reachable);
            }
            if (client.getClientType() != Client.ClientType.DEMO) {
                reconnect(false);
            }
        }
    }
}
