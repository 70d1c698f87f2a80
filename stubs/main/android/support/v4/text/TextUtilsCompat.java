// Stand-in for the support library's TextUtilsCompat; bridges to android.text.TextUtils.
package android.support.v4.text;

import android.text.TextUtils;

import java.util.Locale;

public class TextUtilsCompat {

    /**
     * The layout direction of a locale: 0 left to right, 1 right to left.
     */
    public static int getLayoutDirectionFromLocale(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
