// Stand-in for the support library's ActionBar; bridges to android.app.ActionBar.
package android.support.v7.app;

/**
 * When the activity has no action bar, the calls change nothing.
 */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    /**
     * The platform bar shows the logo only when it uses the logo and shows home.
     */
    public void setLogo(int resId) {
        if (actionBar != null) {
            actionBar.setLogo(resId);
            // The support library's setLogo only sets the logo; this one also turns on the logo
            // and home display options.
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }
}
