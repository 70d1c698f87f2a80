/*
 * Background task that passes the email, old password and new password to the client's
 * registerUser call together with the task's datastore, then posts the outcome to a ResultCallback
 * on the main thread. Every constructor argument is required; a null one fails with
 * IllegalArgumentException.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

public class ChangePasswordTask extends BaseTask {

    private String email;
    private String oldPassword;
    private String newPassword;
    private UserController.ResultCallback listener;

    ChangePasswordTask(Client client,
                       String email,
                       String oldPassword,
                       String newPassword,
                       UserController.ResultCallback listener) {

        super(client);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        if (email == null) {
            throw new IllegalArgumentException("email can't be null");
        }
        if (oldPassword == null) {
            throw new IllegalArgumentException("oldPassword can't be null");
        }
        if (newPassword == null) {
            throw new IllegalArgumentException("newPassword can't be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        this.email = email;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.listener = listener;
    }

    @Override
    protected void execute() {
        ApiException error = null;
        try {
            // A thrown ApiException is kept rather than rethrown, so the callback receives it; on
            // success the callback receives null.
            getClient().registerUser(getDatastore(), email, oldPassword, newPassword);
        } catch (ApiException e) {
            error = e;
        }
        // Not in a finally block, so an unchecked exception from registerUser skips the callback
        // and propagates out of run.
        notifyResult(listener, error);
    }

    private void notifyResult(final UserController.ResultCallback listener, final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onChangeResult(error);
            }
        });
    }
}
