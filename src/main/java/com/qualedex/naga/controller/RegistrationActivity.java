/*
 * Hosts a WebView that loads the registration URL and user agent handed in through the launching
 * intent, keeping every page inside the view. A Done menu item finishes the screen and then asks
 * the app controller to show the registration-completed notice, while every other menu item goes
 * to the base activity.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualedex.naga.AppController;
import com.qualedex.naga.R;

import java.net.URL;

/**
 * Shows the server's registration pages. Done closes the screen and tells the user on the login
 * screen that they can sign in; Back leaves without that notice.
 */
public class RegistrationActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getLayoutInflater().inflate(R.layout.registration_activity, null);
        setContentView(root);

        webView = (WebView) root.findViewById(R.id.registration_web_view);
        // Keeps the registration pages inside this view rather than handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        // A missing extra yields null here, which is passed straight to the WebView settings.
        webView.getSettings().setUserAgentString(
                getIntent().getStringExtra("naga.registrationactivity.intent.extra.USER_AGENT"));

        // The offline and demo clients have no server, so they pass no URL.
        URL url = (URL) getIntent().getSerializableExtra("naga.registrationactivity.intent.extra.URL");
        // Without a URL the view stays blank, but the Done item still works.
        if (url != null) {
            webView.loadUrl(url.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.registration_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.registration_done_item:
                // finish() only schedules the close, so the notice is requested while this
                // activity is still on its way out.
                finish();
                AppController.getInstance().showRegistrationCompleted();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected boolean isLoginOptional() {
        return true;
    }
}
