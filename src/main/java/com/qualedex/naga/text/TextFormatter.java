/*
 * Passes a string through Html.fromHtml, so markup becomes styled text in one shared place.
 */
package com.qualedex.naga.text;

import android.text.Html;

/**
 * Turns the texts of a study's forms, which may carry HTML markup, into styled text for display.
 */
public class TextFormatter {

    public static CharSequence format(String text) {
        return Html.fromHtml(text);
    }
}
