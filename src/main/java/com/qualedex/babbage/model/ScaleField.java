package com.qualedex.babbage.model;

/**
 * This type represents any field whose value is a selection from a range
 * of possible values and needs to be presented with an application-specific
 * drawing or other representation of that range. 
 * A visual scale field is typically presented to an operator with a title, label
 * or laber, ranking range (e.g. 1-10), and a selected marker representing
 * the subject's response on a subjective range such as pain or satisfaction.
 * This type is used for VAS, NRS, and several vertical scales.
 *
 */
public class ScaleField extends Field {
	/* Constructors are package-private */
	ScaleField() {
		// Leaves the native handle at zero; no native create call is made.
		super();
	}

	ScaleField(long nativeObject) {
		mNativeObject = nativeObject;
	}

    public native Orientation getOrientation();
    public native MarkerStyle getMarkerStyle();
    public native BarStyle getBarStyle();

    /**
     * The response range comes from the field definition. Java does not check responses against it
     * before setSubjectResponse().
     */
    public native int getMaximumResponse();
    public native int getMinimumResponse();
    public native String getMaximumLabel();
    public native String getMedianLabel();
    public native String getMinimumLabel();

    public native String getTitle();
    public native String getSubtitle();
    public native String getFooter();

    /**
     * Re-declared native so this type has its own native implementation of the extended format
     * setter.
     */
    @Override
    native void setExtendedFormat(String extendedFormat);

	public native Integer getSubjectResponse();

	public native void setSubjectResponse(Integer response);

    /**
     * The style enums are returned by native code, so names and order must stay in step with the
     * native side.
     */
    public enum MarkerStyle {
        CIRCLE,
        X,
        BOLD_X,
        LINE,
        TRIANGLE
    }
    public enum BarStyle {
        BARE,
        LINE_BEGIN_END,
        LINE_BEGIN_MIDDLE_END,
        LINE_GROUPS,
        LINE_ALL,
        BOXES
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
