/*
 * Shows one about section in a WebView, titled from the launching intent. The intent carries a URL
 * or a text message. onCreate reads both, and onStart loads the URL when it is present; otherwise
 * it wraps the text in a small styled HTML page.
 */
package com.qualedex.naga.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualedex.naga.R;

public class AboutSectionActivity extends BaseActivity {

    private WebView webView;
    /**
     * Both are read once in onCreate and used in onStart; url takes precedence when both are set.
     */
    private String url;
    private String text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchingIntent = getIntent();
        setTitle(launchingIntent.getStringExtra("naga.aboutsectionactivity.intent.extra.TITLE"));
        url = launchingIntent.getStringExtra("naga.aboutsectionactivity.intent.extra.URL");
        text = launchingIntent.getStringExtra("naga.aboutsectionactivity.intent.extra.TEXT");

        LayoutInflater inflater = getLayoutInflater();
        View root = inflater.inflate(R.layout.about_section_fragment, null);
        setContentView(root);

        webView = (WebView) root.findViewById(R.id.about_section_web_view);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (url != null) {
            webView.loadUrl(url);
        } else {
            // The text goes into a single table cell. When both extras are missing, Java string
            // concatenation puts the four letters null into that cell.
            String html = "<html><body style=\"background-color:#f2f2f2;\">" +
                    "<table style=\"margin-left:10px;\">" +
                    "<tr style=\"padding:1em;\"><td style=\"font-family:Roboto;" +
                    "font-weight:bold;font-size:10pt;color:#666;\">" +
                    text + "</td></tr></table></body></html>";

            // The page is loaded from a string rather than a URL, and declaring UTF-8 keeps
            // non-ASCII text intact.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about_section_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.about_section_close_item:
                close();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void close() {
        finish();
    }
}
