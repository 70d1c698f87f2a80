package com.qualedex.babbage.model;

/**
 * Represents a generic field in a Rave study, which has a value and is
 * contained in a Subject Response Form. This is the base class for all
 * field types, including text, numerical and date fields. Each field is
 * identified by a <b>Field OID</b>.
 * 
 * For fields of a particular type see for example
 * <code>NumericField</code>, <code>DateTimeField</code> and
 * <code>DictionaryField</code>.
 */
public abstract class Field extends DatastoreRelation {
	/* No public constructors */
	Field() {
	}

	Field(long nativeObject) {
		mNativeObject = nativeObject;
	}

	@Override
	public native boolean equals(Object o);

    /**
     * Values are returned by native code, so names and order must stay in step with the native
     * side.
     */
    public enum Problem {
        FATAL_RESPONSE_MISSING,
        FATAL_RESPONSE_OUT_OF_RANGE,
        FATAL_RESPONSE_UNRECOGNIZED,
        FATAL_RESPONSE_ERROR,
        NONE,
        CONCERN_DATE_RESPONSE_IN_DISTANT_PAST,
        CONCERN_DATE_RESPONSE_IN_FUTURE
    }

	/**
	 * Each wrapper deletes its native object when collected. Fields have no explicit release
	 * method.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		delete();
	}

	private native void delete();

    /**
     * Returns the Field Type as defined in the Field.Type enum
     * @return Type of Field
     */
	public native Field.Type getFieldType();

	/**
	 * Gets the Field OID. This identifier is used in downloaded study
	 * data to associate specific fields with unique identifiers.
	 * 
	 * @return the Field OID for this field.
	 */
	public native String getFieldOID();

	/**
	 * Gets the Field Number.
	 * 
	 * @return the Field Number for this field.
	 */
	public native String getFieldNumber();

	/**
	 * Gets the Label for this field.
	 * 
	 * @return the Label for this field.
	 */
	public native String getLabel();

	/**
	 * Gets the Header. This is an optional label used to group fields
	 * together.
	 * 
	 * @return the Header for this field, or <code>null</code> if not
	 *         set.
	 */
	public native String getHeader();

	/**
	 * Determines if the field is visible in the UI.
	 * 
	 * @return <code>true</code> if the field is visible.
	 */
	public native boolean isVisible();

	/**
	 * Returns the field's ordinal in the parent CRF.
	 * 
	 * @return The ordinal value for the field.
	 */
	public native int getFieldOrdinal();

	/**
	 * Returns the field identifier.
	 */
	public native long getID();

    /**
     * Returns NONE when the response has no issue.
     */
    public native Problem getResponseProblem();

	/* all package-private */
	native void setDataFormat(String dataFormat);

	native void setExtendedFormat(String extendedFormat);

	native void setFieldNumber(String fieldNumber);

	native void setLabel(String label);

	native void setHeader(String header);

	native void setVisible(boolean visible);

    /** Field.Type enum defines Rave Field types.*/
    public enum Type {
        /**
         * Returned by native code, so renaming or reordering constants must be matched on the
         * native side.
         */
        TEXT,
        NUMERIC,
        DATE_TIME,
        TIMESTAMP,
        BRISTOL,
        NRS,
        VAS,
        VAS_BOX,
        WONG_BAKER,
        COMMENT,
        DICTIONARY,
        MULTI_SELECT_GROUP,
        MULTI_SELECT_OPTION,
        VAS_BOX_UPDATED
    }

	native void setFieldOrdinal(int fieldOrdinal);

	/**
	 * Package-private link from the field to its form, set while building the form.
	 */
	native void setParentForm(Form parent);

	/**
	 * Clears the stored response.
	 */
	native void clearResponse();
}
