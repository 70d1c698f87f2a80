/*
 * Background task that calls the client's activateAccount with the username, password and
 * environment, then posts the outcome to a LoginCallback on the main thread. All five constructor
 * arguments must be non-null, or an IllegalArgumentException is thrown.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

public class LoginTask extends BaseTask {

    private String username;
    private String password;
    private UserController.LoginCallback listener;
    private Client.Environment environment;

    LoginTask(Client client,
              Client.Environment environment,
              String username,
              String password,
              UserController.LoginCallback listener) {

        super(client);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        if (environment == null) {
            throw new IllegalArgumentException("environment can't be null");
        }
        if (username == null) {
            throw new IllegalArgumentException("username can't be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password can't be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }

        this.environment = environment;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected void execute() {
        ApiException error = null;
        try {
            // An ApiException becomes the error passed to onLoginResult; success passes null.
            getClient().activateAccount(username, password, environment);
        } catch (ApiException e) {
            error = e;
        } finally {
            // In finally, so the callback is posted even when an unchecked exception escapes
            // activateAccount, before that exception leaves run.
            notifyResult(listener, error);
        }
    }

    private void notifyResult(final UserController.LoginCallback listener, final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginResult(error);
            }
        });
    }
}
