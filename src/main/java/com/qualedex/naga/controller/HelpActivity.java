/*
 * Shows a help page in a WebView, optionally headed by the subject's name. When the activity is
 * recreated, onCreate loads the URL saved in onSaveInstanceState; otherwise it loads the URL that
 * HelpUrlResolver gives for the screen class passed in the intent extras. The close menu item
 * finishes the activity, and isLoginOptional lets the listed screens open help without a login.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Subject;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.security.HelpUrlResolver;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {


    /**
     * Class names of screens whose help can be opened without being logged in; isLoginOptional
     * checks the SCREEN_CLASS extra against this list.
     */
    private static List<String> screenClasses = new ArrayList<>();
    static {
        screenClasses.add(EmailFragment.class.getName());
        screenClasses.add(ResetPasswordFragment.class.getName());
    }
    private WebView helpView;
    private TextView subjectLabel;
    private HelpUrlResolver helpUrlResolver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helpUrlResolver = new HelpUrlResolver(this);

        View contentView = getLayoutInflater().inflate(R.layout.help_activity, null);
        setContentView(contentView);

        helpView = (WebView) contentView.findViewById(R.id.help_help_view);
        subjectLabel = (TextView) contentView.findViewById(R.id.help_subject_label);

        // The intent must carry extras, because they are read without a null check; the SUBJECT_ID
        // entry is optional.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("naga.helpactivity.intent.extra.SUBJECT_ID")) {
            long subjectId = extras.getLong("naga.helpactivity.intent.extra.SUBJECT_ID", -1);
            Datastore ds = AppController.getInstance().getDatastore();
            Subject subject = ds.getSubject(subjectId);
            subjectLabel.setText(getString(R.string.help_subject_label, subject.getSubjectName()));
        } else {
            subjectLabel.setVisibility(View.GONE);
        }

        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // being handed to another app.
        helpView.setWebViewClient(new WebViewClient());

        // restore the previously shown page if there is saved state, otherwise load the help for the screen
        if (savedInstanceState != null) {
            helpView.loadUrl(savedInstanceState.getString("helpViewURL"));
        } else {
            String screenClass = extras.getString("naga.helpactivity.intent.extra.SCREEN_CLASS");
            helpView.loadUrl(helpUrlResolver.getHelpUrl(screenClass));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.help_close_item:
            closeHelp();
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page currently shown, including any links followed, so recreation restores
        // that page instead of the screen's starting help page.
        outState.putString("helpViewURL", helpView.getUrl());
    }

    @Override
    protected boolean isLoginOptional() {
        final String screenClass = getIntent().getStringExtra("naga.helpactivity.intent.extra.SCREEN_CLASS");
        return screenClasses.contains(screenClass);
    }

    private void closeHelp() {
        finish();
    }

}
