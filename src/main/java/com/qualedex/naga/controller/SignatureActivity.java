/*
 * Collects a password or PIN signature for one form on behalf of one user. Both are looked up in
 * the datastore by ids passed as intent extras. A two-page pager holds the password panel at
 * position 0 and the PIN panel at position 1. It opens on the PIN page when the credential store
 * holds a PIN for the user, and selecting a page focuses that page's field and shows the keyboard.
 * Both paths end in trySign, which signs the form with either a typed password or the password the
 * store returns for the entered PIN.
 */
package com.qualedex.naga.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.view.MDViewPager;
import com.qualedex.naga.view.PINView;

/**
 * An activity that allows the user to apply a password or PIN signature.
 */
public class SignatureActivity extends BaseActivity {

    /**
     * Ids are read as longs; a missing extra becomes -1, which is passed to the datastore lookup
     * unchanged.
     */
    public static final String USER_ID_EXTRA =
            "naga.signatureactivity.intent.extra.USER_ID";
    public static final String FORM_ID_EXTRA =
            "naga.signatureactivity.intent.extra.FORM_ID";

    // In terms of result codes:
    // 0 = back, 1 = close, 2 = done.
    private User user;
    private Form form;
    /**
     * Opened in onCreate and shut down in onDestroy. It chooses the starting page and turns an
     * entered PIN into a stored password.
     */
    private CredentialManager pinStore;
    private TextView promptView;
    private TextView usernameView;
    private MDViewPager methodPager;
    private EditText passwordField;
    private Button signButton;
    private PINView pinField;
    private Button usePasswordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Datastore datastore = AppController.getInstance().getDatastore();
        Intent intent = getIntent();
        user = datastore.getUser(intent.getLongExtra(USER_ID_EXTRA, -1));
        form = datastore.getForm(intent.getLongExtra(FORM_ID_EXTRA, -1));

        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated without a parent and then set as the content view, which
        // findViewById below relies on.
        View view = inflater.inflate(R.layout.signature_activity, null);
        setContentView(view);

        promptView = (TextView) view.findViewById(R.id.signature_prompt);
        usernameView = (TextView) view.findViewById(R.id.signature_username_field);
        methodPager = (MDViewPager) view.findViewById(R.id.signature_method_pager);
        passwordField = (EditText) view.findViewById(R.id.signature_method_password_field);
        signButton = (Button) view.findViewById(R.id.signature_method_password_sign_button);
        pinField = (PINView) view.findViewById(R.id.signature_method_pin_field);
        usePasswordButton = (Button) view.findViewById(R.id.signature_method_pin_use_password_button);

        View passwordPanel = findViewById(R.id.signature_method_password_panel);
        View pinPanel = findViewById(R.id.signature_method_pin_panel);

        // The pager holds these two panels with the password panel first, matching the positions
        // that onPageSelected checks.
        ViewListPagerAdapter adapter =
                new ViewListPagerAdapter(passwordPanel, pinPanel);
        // An offscreen limit equal to the page count keeps both panels attached while the user
        // switches between them.
        methodPager.setOffscreenPageLimit(adapter.getCount());
        methodPager.setAdapter(adapter);
        methodPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 focuses the password field and position 1 focuses the PIN view's
                // current field. Any other position leaves focus alone.
                View viewToFocus = null;
                if (position == 0) {
                    viewToFocus = passwordField;
                } else if (position == 1) {
                    viewToFocus = pinField.getCurrentField();
                }
                if (viewToFocus != null) {
                    viewToFocus.requestFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(viewToFocus, 0);
                }
            }
        });

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text enables signing, including text made only of spaces.
                signButton.setEnabled(editable.length() != 0);
            }
        });

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPasswordSignClicked();
            }
        });

        pinField.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
            @Override
            public void onPINChanged(PINView view) {
            }

            @Override
            public void onPINEntered(PINView view) {
                onPinEntered();
            }
        });

        usePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUsePasswordClicked();
            }
        });

        // The form and user lookups must have succeeded; both are dereferenced here.
        promptView.setText(form.getSignatureLabel());
        usernameView.setText(user.getUserName());
        // Starts disabled because the text watcher only reacts to later edits.
        signButton.setEnabled(false);

        pinStore = new CredentialManager(this);
        // A stored PIN for this user name picks the PIN page; otherwise the password page is used.
        // The false argument skips the scroll animation.
        if (pinStore.hasCredential(user.getUserName())) {
            methodPager.setCurrentItem(1, false);
        } else {
            methodPager.setCurrentItem(0, false);
        }

        // The pager and each panel are both mirrored. The two turns cancel out for the panel
        // contents, while the page order runs the other way.
        if (RtlHelper.isRightToLeft()) {
            promptView.setGravity(Gravity.RIGHT);
            passwordField.setGravity(Gravity.RIGHT);
            RtlHelper.flipHorizontally(methodPager);
            RtlHelper.flipHorizontally(passwordPanel);
            RtlHelper.flipHorizontally(pinPanel);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the store that onCreate opened.
        pinStore.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signature_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.signature_close_item:
                close();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void close() {
        setResult(1);
        finish();
    }

    private void onPasswordSignClicked() {
        String password = passwordField.getText().toString();
        // The password is passed exactly as typed, without trimming. On success trySign finishes
        // the activity; a failure shows a dialog and leaves the field as it is.
        boolean signed = trySign(password);
        if (!signed) {
            DialogUtils.showDialogWithResIds(this,
                    R.string.signature_password_sign_failed_title,
                    R.string.signature_password_sign_failed_message,
                    R.string.ok_button, null);
        }
    }

    private void onPinEntered() {
        String pin = pinField.getPIN().toString();
        // Whatever the store returns for this user name and PIN goes straight to trySign.
        String password = pinStore.getStoredPassword(user.getUserName(), pin);
        boolean signed = trySign(password);
        if (!signed) {
            // Shake the PIN view and clear it.
            Resources resources = getResources();
            // 10 dp in pixels; at a density of 3 the shake moves 30 pixels.
            float amplitude =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            ShakeAnimation animation = new ShakeAnimation(amplitude);
            animation.setAnimationListener(new ShakeAnimation.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    // The PIN is cleared only after the shake ends, so the entered digits stay
                    // visible while the view moves.
                    pinField.setPIN(null);
                }
            });
            pinField.startAnimation(animation);
        }
    }

    private void onUsePasswordClicked() {
        // This switch is animated, and the page change listener then focuses the password field
        // and shows the keyboard.
        methodPager.setCurrentItem(0);
    }

    private boolean trySign(String password) {
        // The form decides whether the password signs it. On failure nothing here changes, and the
        // caller shows the error.
        boolean signed = form.sign(password);
        if (signed) {
            // Hide the keyboard.
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the pager's window token before the activity
            // finishes.
            imm.hideSoftInputFromWindow(methodPager.getWindowToken(), 0);

            setResult(2);
            finish();
        }
        return signed;
    }
}
