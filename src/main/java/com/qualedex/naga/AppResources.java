package com.qualedex.naga;

/**
 * Resources of the app that its views read by index.
 */
public final class AppResources {
    /**
     * Attribute arrays of the custom views, in the index order that each view reads.
     */
    public static final class Styleable {
        public static final int[] MDViewPager = R.styleable.MDViewPager;
        public static final int[] ScaleView = R.styleable.ScaleView;
        public static final int[] LabeledEditText = R.styleable.LabeledEditText;
    }
}
