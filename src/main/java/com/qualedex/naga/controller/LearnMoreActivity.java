/*
 * Shows a static information page from a layout, and answers true to isLoginOptional so that it is
 * marked as usable while signed out.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;

import com.qualedex.naga.R;

/**
 * Tells a signed-out visitor what the app is for and how to get an account.
 */
public class LearnMoreActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.learn_more_activity, null));
    }

    @Override
    protected boolean isLoginOptional() {
        return true;
    }
}
