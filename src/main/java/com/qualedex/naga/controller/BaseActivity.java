/*
 * Base for activities that need a signed-in user: creation finishes the activity when no user is
 * signed in unless a subclass makes login optional. Otherwise it registers a listener with
 * UserController that finishes the activity on sign-out, and onDestroy removes that listener
 * again. Every user interaction restarts the session timer in AppController.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;

import com.qualedex.naga.AppController;
import com.qualedex.naga.task.UserController;

abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    private UserController.UserObserver sessionListener = new SessionExpiryListener();

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppController.getInstance().resetSessionTimer();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UserController.getInstance().isSignedIn() && !isLoginOptional())
        {
            finish();
        }
        else
        {
            UserController.getInstance().addObserver(sessionListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UserController.getInstance().removeObserver(sessionListener);
    }

    /**
     * Subclasses return true to stay open without a signed-in user.
     */
    protected boolean isLoginOptional()
    {
        return false;
    }

    private class SessionExpiryListener extends UserController.UserObserver
    {
        @Override
        public void onSignOut(long userID) {
            finish();
        }
    }
}
