// Stand-in for the support library's AppCompatActivity, under the name the app's code uses;
// bridges to android.app.Activity.
package android.support.v7.a;

import android.support.v4.a.l;

public class f extends l {

    /**
     * The action bar (getSupportActionBar); never null, even when the theme has no action bar.
     */
    public a f() {
        return new a(getActionBar());
    }
}
