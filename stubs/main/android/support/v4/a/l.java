// Stand-in for the support library's FragmentActivity, under the name the app's code uses; bridges
// to android.app.Activity and its FragmentManager.
package android.support.v4.a;

import android.app.Activity;

public class l extends Activity {

    /**
     * The fragment manager (getSupportFragmentManager)
     */
    public SupportFragmentManager e() {
        return new SupportFragmentManager(getFragmentManager());
    }
}
