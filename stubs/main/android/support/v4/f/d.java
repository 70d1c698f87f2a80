// Stand-in for the support library's TextUtilsCompat, under the name the app's code uses; bridges
// to android.text.TextUtils.
package android.support.v4.f;

import android.text.TextUtils;

import java.util.Locale;

public class d {

    /**
     * The layout direction of a locale: 0 left to right, 1 right to left.
     */
    public static int a(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
