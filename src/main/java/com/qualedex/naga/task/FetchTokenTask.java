package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

public class FetchTokenTask extends BaseTask {

    private String email;
    private UserController.AuthCallback listener;

    FetchTokenTask(Client client,
                  String email,
                  UserController.AuthCallback listener) {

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
        // token stays null on failure. A call that returns null also leaves both token and error
        // null.
        String token = null;
        ApiException error = null;
        try {
            token = getClient().getPasswordHint(email);
        } catch (ApiException e) {
            error = e;
        }
        // Outside any finally block, so a runtime exception from the client means no callback at
        // all.
        notifyResult(listener, token, error);
    }

    private void notifyResult(final UserController.AuthCallback listener,
                              final String token,
                              final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVerifyResult(token, error);
            }
        });
    }
}
