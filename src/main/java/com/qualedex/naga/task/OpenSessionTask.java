/*
 * Background task that signs in through the client's login call with the task's datastore and
 * reports to every observer from a ListenerSource: first onSignInStarted, then onSignIn with the
 * signed-in ID and any ApiException. Both notifications go through the shared main-thread handler,
 * so they arrive in posting order.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

/**
 * This task signs in with the given credentials and reports the resulting ID
 * (or -1 on failure) together with the error to the listeners
 */
public class OpenSessionTask extends BaseTask {

    private String username;
    private String password;
    private ListenerSource listenerSource;

    OpenSessionTask(Client client,
                    String username,
                    String password,
                    ListenerSource listenerSource) {

        super(client);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        if (username == null) {
            throw new IllegalArgumentException("username can't be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password can't be null");
        }
        if (listenerSource == null) {
            throw new IllegalArgumentException("listenerSource can't be null");
        }

        this.username = username;
        this.password = password;
        this.listenerSource = listenerSource;
    }

    @Override
    protected void execute() {
        ApiException error = null;
        // Stays -1 when login throws, so observers receive -1 together with the error.
        long entityId = -1L;
        try {
            // Posted before login starts, so onSignInStarted reaches listeners ahead of onSignIn.
            notifyStarted(listenerSource);
            entityId = getClient().login(getDatastore(), username, password).getID();
        } catch (ApiException e) {
            error = e;
        } finally {
            // In finally, so onSignIn is posted on an ApiException and also when an unchecked
            // exception escapes, with the ID still -1 in either failure.
            notifyResult(listenerSource, entityId, error);
        }
    }

    private void notifyStarted(final ListenerSource listenerSource) {
        post(new Runnable() {
            @Override
            public void run() {
                // The observer list is read when the runnable runs on the main thread, not when it
                // is posted, so observers added in between are included.
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onSignInStarted();
                }
            }
        });
    }

    private void notifyResult(final ListenerSource listenerSource,
                              final long entityId,
                              final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onSignIn(entityId, error);
                }
            }
        });
    }
}
