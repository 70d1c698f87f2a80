// Stand-in for the support library's FragmentActivity; bridges to android.app.Activity and its
// FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * This stub wraps the platform manager in a new FragmentManager on every call, unlike the
     * support library, which returns the same manager each time.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
