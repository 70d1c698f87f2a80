// Stand-in for the support library's ActionBar, under the name the app's code uses; bridges to
// android.app.ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

/**
 * When the activity has no action bar, the calls change nothing.
 */
public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * setTitle
     */
    public void a(CharSequence title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * setSubtitle
     */
    public void b(CharSequence subtitle) {
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * setDisplayShowTitleEnabled
     */
    public void b(boolean showTitle) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    /**
     * setLogo; the platform bar shows the logo only when it uses the logo and shows home.
     */
    public void a(int resId) {
        if (actionBar != null) {
            actionBar.setLogo(resId);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }
}
