/*
 * Sends an email and a security answer through the client's verifySecondaryPassword call and
 * reports the outcome to a RecoveryCallback. The callback gets null on success or the caught
 * ApiException on failure. The report goes through BaseTask.post instead of being made directly
 * from execute.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

public class PasswordRecoveryTask extends BaseTask {

    private String email;
    private String answer;
    private UserController.RecoveryCallback listener;

    PasswordRecoveryTask(Client client, String email, String answer, UserController.RecoveryCallback listener) {
        super(client);

        // Every argument is checked after super(client) has run, so a null client reaches the base
        // constructor before it is rejected here.
        if(client == null) throw new IllegalArgumentException("client can't be null");
        if(email == null) throw new IllegalArgumentException("email can't be null");
        if(answer == null) throw new IllegalArgumentException("answer can't be null");
        if(listener == null) throw new IllegalArgumentException("listener can't be null");

        this.email = email;
        this.answer = answer;
        this.listener = listener;
    }

    @Override
    protected void execute() {
        ApiException error = null;
        try {
            getClient().verifySecondaryPassword(email, answer);
        } catch(ApiException e) {
            error = e;
        }
        deliverResult(listener, error);
    }

    private void deliverResult(final UserController.RecoveryCallback callback, final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onRecoveryResult(error);
            }
        });
    }
}
