// Stand-in for the support library's AppCompatActivity; bridges to android.app.Activity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /**
     * Never null, even when the theme has no action bar.
     */
    public ActionBar getSupportActionBar() {
        // The support library's getSupportActionBar gives null when the theme has no action bar;
        // this one always wraps getActionBar() in a new object.
        return new ActionBar(getActionBar());
    }
}
