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

    public Orientation getOrientation() {
        return Orientation.valueOf(attrs().optString("orientation", Orientation.HORIZONTAL.name()));
    }

    public MarkerStyle getMarkerStyle() {
        return MarkerStyle.valueOf(attrs().optString("marker_style", MarkerStyle.CIRCLE.name()));
    }

    public BarStyle getBarStyle() {
        return BarStyle.valueOf(attrs().optString("bar_style", BarStyle.BARE.name()));
    }

    /**
     * The response range comes from the field definition. Java does not check responses against it
     * before setSubjectResponse().
     */
    public int getMaximumResponse() {
        return attrs().optInt("max");
    }

    public int getMinimumResponse() {
        return attrs().optInt("min");
    }

    public String getMaximumLabel() {
        return attr("max_label");
    }

    public String getMedianLabel() {
        return attr("median_label");
    }

    public String getMinimumLabel() {
        return attr("min_label");
    }

    public String getTitle() {
        return attr("title");
    }

    public String getSubtitle() {
        return attr("subtitle");
    }

    public String getFooter() {
        return attr("footer");
    }

    /**
     * Re-declared native so this type has its own native implementation of the extended format
     * setter.
     */
    @Override
    void setExtendedFormat(String extendedFormat) {
        super.setExtendedFormat(extendedFormat);
    }

	public Integer getSubjectResponse() {
		Long response = Store.number("fields", getID(), "r_int");
		return response == null ? null : response.intValue();
	}

	public void setSubjectResponse(Integer response) {
		Store.set("fields", getID(), "r_int", response);
	}

	@Override
	public Problem getResponseProblem() {
		Integer response = getSubjectResponse();
		if (response == null) {
			return Problem.FATAL_RESPONSE_MISSING;
		}
		return response < getMinimumResponse() || response > getMaximumResponse()
				? Problem.FATAL_RESPONSE_OUT_OF_RANGE : Problem.NONE;
	}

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
