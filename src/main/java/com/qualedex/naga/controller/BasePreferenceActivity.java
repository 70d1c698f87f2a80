/*
 * Keeps the session timer running while a preference screen is in use, and closes the screen when
 * the user signs out. It does this by registering an observer with UserController for the
 * activity's lifetime.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.qualedex.naga.AppController;
import com.qualedex.naga.task.UserController;

/**
 * The preference screens' twin of BaseActivity. Settings are reached signed out from the login
 * screen as well as signed in, so no session is required; a session that ends closes the screen.
 */
abstract class BasePreferenceActivity extends PreferenceActivity {

    private UserController.UserObserver sessionListener = new SessionExpiryListener();

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch restarts the session timer, so time spent in settings keeps the session alive.
        AppController.getInstance().resetSessionTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserController.getInstance().addObserver(sessionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the observer stops the shared UserController from holding and calling a
        // destroyed screen.
        UserController.getInstance().removeObserver(sessionListener);
    }

    private class SessionExpiryListener extends UserController.UserObserver {
        @Override
        public void onSignOut(long userID) {
            finish();
        }
    }
}
