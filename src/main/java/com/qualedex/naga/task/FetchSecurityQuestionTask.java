/*
 * Asks the client for the password hint of an email address on the task's worker and posts one
 * callback carrying either the hint or the ApiException raised. The constructor rejects null
 * arguments, so execute needs no checks of its own.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

public class FetchSecurityQuestionTask extends BaseTask {

    private String email;
    /**
     * Receives onVerifyResult once per run.
     */
    private UserController.AuthCallback listener;

    FetchSecurityQuestionTask(Client client,
                  String email,
                  UserController.AuthCallback listener) {

        // The client reaches the base class before its null check runs.
        super(client);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        if (email == null) {
            throw new IllegalArgumentException("email can't be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        this.email = email;
        this.listener = listener;
    }

    @Override
    protected void execute() {
        // question stays null on failure. A call that returns null also leaves question and error
        // null.
        String question = null;
        ApiException error = null;
        try {
            question = getClient().getPasswordHint(email);
        } catch (ApiException e) {
            error = e;
        }
        // Outside any finally block, so a runtime exception from the client means no callback at
        // all.
        notifyResult(listener, question, error);
    }

    private void notifyResult(final UserController.AuthCallback listener,
                              final String question,
                              final ApiException error) {
        // The values are captured as finals, so the posted callback sees the result as it stood at
        // the end of execute.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVerifyResult(question, error);
            }
        });
    }
}
