package com.qualedex.naga;

import android.util.Log;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.task.UserController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls the datastore for completed forms on one background thread and hands their IDs to the
 * UserController for upload while a user is signed in.
 */
class FormPusher {
    private static FormPusher instance;

    /** Time to pause before checking for completed forms if no incoming forms. Measured in ms */
    private int pushIntervalMs = 10000;

    private UserController syncManager;
    UserController.UserObserver syncListener;
    private FormController formController;
    FormController.FormListener submitFormListener;

    UserController.ModeListener pushCallback;
    /**
     * -1 means no signed-in user, and pushCompletedForms() then does nothing; onSignIn() sets it
     * to the user ID.
     */
    private long signedInUserId = -1;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pushFuture;

    public synchronized static FormPusher create(UserController syncManager,
            FormController formController) {
        if (instance != null) {
            throw new IllegalStateException("FormPusher instance already exists");
        }
        instance = new FormPusher(syncManager, formController);
        return instance;
    }

    public synchronized static FormPusher getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FormPusher instance not created");
        }
        return instance;
    }

    FormPusher(UserController syncManager, FormController formController) {
        this.syncManager = syncManager;
        this.formController = formController;
    }

    public void start() {
        // A second start() finds the executor already set and registers nothing more.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            syncManager.addObserver(syncListener = new ServerSyncListener());
            formController.addListener(submitFormListener = new SubmitFormListener());
        }
    }

    public void stop() {
        if (executor != null) {
            formController.removeListener(submitFormListener);
            submitFormListener = null;
            syncManager.removeObserver(syncListener);
            syncListener = null;
            if (pushCallback != null) {
                syncManager.removeModeListener(pushCallback);
            }
            pushCallback = null;

            if (pushFuture != null) {
                // true interrupts a push in progress, unlike cancelScheduledPush(), which lets a
                // running push finish.
                pushFuture.cancel(true);
            }
            pushFuture = null;

            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Checks if pushing is possible. If we're offline, cancels any scheduled push and registers
     * for a notification when we're back online.
     *
     * @return {@code true} if we're online
     */
    private boolean ensureSyncReady() {
        boolean ready = false;
        if (syncManager.isOnline()) {
            // Good to go
            ready = true;
        } else {
            // Wait for notification that we're back online
            cancelScheduledPush();
            // The callback schedules the next push once the device is back online; one registered
            // by an earlier check already waits.
            if (pushCallback == null) {
                syncManager.addModeListener(pushCallback = new PushCallback());
            }
        }
        return ready;
    }

    private void cancelScheduledPush() {
        if (pushFuture != null) {
            // false: a push already running is not interrupted; only a pending one is dropped.
            if (pushFuture.cancel(false)) {
                Log.i("FormPusher", "Canceled scheduled push");
            }
            pushFuture = null;
        }
    }

    private void schedulePush(int delayMs) {
        cancelScheduledPush();

        // For example, pushIntervalMs of 10000 logs "10.0 seconds", and schedulePush(0) logs "0.0
        // seconds".
        Log.i("FormPusher", "Scheduling push in " + (delayMs / 1000.0) + " seconds");
        pushFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Cleared before pushing so a schedulePush() made during this run does not cancel
                // this run's own future.
                pushFuture = null;
                pushCompletedForms();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void pushCompletedForms() {
        if (signedInUserId != -1) {
            Datastore datastore = null;
            try {
                // A fresh Datastore for each run, disposed in finally, because
                // AppController.getDatastore() throws off the UI thread.
                datastore = DatastoreFactory.create();
                // Check for completed forms
                List<Form> completedForms = datastore.getCompletedForms();
                if (completedForms != null && !completedForms.isEmpty()) {
                    // If we don't have a connection to the server, returns false and
                    // registers the push callback.
                    if (!ensureSyncReady()) {
                        // The finally block still disposes the datastore on this early return.
                        return;
                    }

                    List<Long> idsToPush = new ArrayList<Long>();
                    StringBuilder pushing = new StringBuilder();
                    for (Form form : completedForms) {
                        idsToPush.add(form.getID());
                        if (pushing.length() != 0) {
                            pushing.append(", ");
                        }
                        pushing.append(form.getName());
                    }
                    Log.i("FormPusher", "Pushing forms " + pushing);
                    // The next check is scheduled by onFormsSynced() once this upload finishes.
                    syncManager.syncItems(idsToPush);
                } else {
                    // No forms to send, but schedule another push in case one comes in later
                    schedulePush(pushIntervalMs);
                }
            } catch (IllegalStateException ex) {
                // Datastore storage type not set
                Log.e("FormPusher", "Can't push forms because Datastore storage type is not set", ex);
            } finally {
                if (datastore != null) {
                    datastore.dispose();
                }
            }
        }
    }

    private class ServerSyncListener extends UserController.UserObserver {

        @Override
        public void onSignIn(long userId, ApiException error) {
            // A sign-in that reports ID -1 leaves pushing off.
            if (userId != -1) {
                signedInUserId = userId;
                // Wait for a short period before pushing
                schedulePush(pushIntervalMs);
            }
        }

        @Override
        public void onSignOut(long userId) {
            // User has logged out, cancel the scheduled push if it was yet to happen
            cancelScheduledPush();
            signedInUserId = -1;
        }

        @Override
        public void onUserSyncStarted() {
            cancelScheduledPush();
        }

        @Override
        public void onUserSyncFinished(ApiException error) {
            schedulePush(pushIntervalMs);
        }

        @Override
        public void onFormsSynced(List<Long> ids, Map<Long, ApiException> errors) {
            // Push finished, schedule a check for more completed forms
            schedulePush(pushIntervalMs);
        }
    }

    private class SubmitFormListener extends FormController.FormListener {
        @Override
        public void onFormCompleted(Form form) {
            // User has just completed a form, cause an immediate push in case it's the only one
            schedulePush(0);
        }
    }

    private class PushCallback implements UserController.ModeListener {
        @Override
        public void onModeChanged(boolean isOnline) {
            if (isOnline) {
                // Unregisters itself once online, so a single return online triggers one
                // reschedule.
                syncManager.removeModeListener(pushCallback);
                pushCallback = null;
                // No push is scheduled if the user signed out while offline.
                if (signedInUserId != -1) {
                    schedulePush(pushIntervalMs);
                }
            }
        }
    }
}
