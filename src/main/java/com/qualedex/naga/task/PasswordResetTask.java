/*
 * Requests a password reset for one email address and reports to all current observers in two
 * posts: a start notice, then a result carrying the ApiException or null. Observers are looked up
 * when each post runs, not when the task is built.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

public class PasswordResetTask extends BaseTask {

    private String email;
    private ListenerSource listenerSource;

    /**
     * Package-private; null arguments are rejected after the base constructor has already received
     * the client.
     */
    PasswordResetTask(Client client, String email, ListenerSource listenerSource) {

        super(client);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        if (email == null) {
            throw new IllegalArgumentException("email can't be null");
        }
        if (listenerSource == null) {
            throw new IllegalArgumentException("listenerSource can't be null");
        }

        this.email = email;
        this.listenerSource = listenerSource;
    }

    @Override
    protected void execute() {
        // Stays null unless resetPassword throws ApiException.
        ApiException error = null;
        try {
            // onPasswordResetStarted is posted before resetPassword runs.
            notifyStarted(listenerSource);
            getClient().resetPassword(email);
        } catch (ApiException e) {
            error = e;
        } finally {
            // From finally: always posted. A null error means success or a runtime exception that
            // still propagates.
            notifyError(listenerSource, error);
        }
    }

    /**
     * Posted ahead of the call itself, so its runnable is queued first.
     */
    private void notifyStarted(final ListenerSource listenerSource) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onPasswordResetStarted();
                }
            }
        });
    }

    /**
     * Posts onPasswordResetResult for every outcome, with null when the reset call returned
     * normally.
     */
    private void notifyError(final ListenerSource listenerSource, final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onPasswordResetResult(error);
                }
            }
        });
    }
}
