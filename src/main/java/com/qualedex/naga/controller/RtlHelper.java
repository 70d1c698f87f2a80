/*
 * Static helpers for right-to-left locales: they detect whether the default locale lays out right
 * to left, mirror a view, and put formatted text on a TextView.
 */
package com.qualedex.naga.controller;

import android.view.View;
import android.widget.TextView;

import com.qualedex.naga.text.TextFormatter;

import java.util.Locale;

/**
 * Helps things get switched up in right-to-left languages.
 */
public class RtlHelper {

    public static void setFormattedText(TextView textView, String text) {
        setFormattedTextOrHide(textView, text, false);
    }

    /**
     * Null or empty text either hides the view with GONE or clears its text, depending on
     * hideIfEmpty. Any other text goes through TextFormatter.format.
     */
    public static void setFormattedTextOrHide(TextView textView, String text, boolean hideIfEmpty) {
        if (text == null || text.length() == 0) {
            if (hideIfEmpty) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(null);
            }
        } else {
            textView.setText(TextFormatter.format(text));
        }
    }

    /**
     * @return true if the UI needs to be flipped for right-to-left languages.
     */
    public static boolean isRightToLeft() {
        Locale locale = Locale.getDefault();
        int dir = android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(locale);
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    public static void flipHorizontally(View view) {
        // A 180 degree turn about the Y axis mirrors the view together with everything drawn
        // inside it.
        view.setRotationY(180);
    }
}
