package com.qualedex.babbage.model;

import org.json.JSONException;
import org.json.JSONObject;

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

	/** The response columns of a field row, cleared together. */
	static final String CLEAR_RESPONSE = "r_text = NULL, r_int = NULL, r_i = NULL, r_d = NULL,"
			+ " r_sign = NULL, r_date = NULL";

	@Override
	public boolean equals(Object o) {
		return o instanceof Field && ((Field) o).getID() == getID();
	}

	@Override
	public int hashCode() {
		return (int) getID();
	}

	/** A new field row of the type, as a handle in the datastore. */
	static long newRow(Datastore datastore, Type type) {
		long handle = Store.create(datastore, "fields");
		Store.set("fields", Store.rowID(handle), "type", type.name());
		return handle;
	}

	/** The attributes of the field's type, as imported (see DataConverter). */
	JSONObject attrs() {
		String attrs = Store.text("fields", getID(), "attrs");
		try {
			return new JSONObject(attrs == null ? "{}" : attrs);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** A text attribute of the field's type, or null if it has none. */
	String attr(String name) {
		JSONObject attrs = attrs();
		return attrs.isNull(name) ? null : attrs.optString(name);
	}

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

	private void delete() {
		// The row stays: a wrapper only refers to it.
	}

    /**
     * Returns the Field Type as defined in the Field.Type enum
     * @return Type of Field
     */
	public Field.Type getFieldType() {
		return Type.valueOf(Store.text("fields", getID(), "type"));
	}

	/**
	 * Gets the Field OID. This identifier is used in downloaded study
	 * data to associate specific fields with unique identifiers.
	 * 
	 * @return the Field OID for this field.
	 */
	public String getFieldOID() {
		return Store.text("fields", getID(), "oid");
	}

	/**
	 * Gets the Field Number.
	 * 
	 * @return the Field Number for this field.
	 */
	public String getFieldNumber() {
		return Store.text("fields", getID(), "number");
	}

	/**
	 * Gets the Label for this field.
	 * 
	 * @return the Label for this field.
	 */
	public String getLabel() {
		return Store.text("fields", getID(), "label");
	}

	/**
	 * Gets the Header. This is an optional label used to group fields
	 * together.
	 * 
	 * @return the Header for this field, or <code>null</code> if not
	 *         set.
	 */
	public String getHeader() {
		return Store.text("fields", getID(), "header");
	}

	/**
	 * Determines if the field is visible in the UI.
	 * 
	 * @return <code>true</code> if the field is visible.
	 */
	public boolean isVisible() {
		return Store.flag("fields", getID(), "visible");
	}

	/**
	 * Returns the field's ordinal in the parent CRF.
	 * 
	 * @return The ordinal value for the field.
	 */
	public int getFieldOrdinal() {
		Long ordinal = Store.number("fields", getID(), "ordinal");
		return ordinal == null ? 0 : ordinal.intValue();
	}

	/**
	 * Returns the field identifier.
	 */
	public long getID() {
		return Store.rowID(mNativeObject);
	}

    /**
     * Returns NONE when the response has no issue.
     */
    public Problem getResponseProblem() {
        // Comments, timestamps and multi-select fields take any response; the other types
        // override this with their own rules.
        return Problem.NONE;
    }

	/* all package-private */
	void setDataFormat(String dataFormat) {
		Store.set("fields", getID(), "data_format", dataFormat);
	}

	void setExtendedFormat(String extendedFormat) {
		Store.set("fields", getID(), "extended_format", extendedFormat);
	}

	void setFieldNumber(String fieldNumber) {
		Store.set("fields", getID(), "number", fieldNumber);
	}

	void setLabel(String label) {
		Store.set("fields", getID(), "label", label);
	}

	void setHeader(String header) {
		Store.set("fields", getID(), "header", header);
	}

	void setVisible(boolean visible) {
		Store.set("fields", getID(), "visible", visible);
	}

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

	void setFieldOrdinal(int fieldOrdinal) {
		Store.set("fields", getID(), "ordinal", fieldOrdinal);
	}

	/**
	 * Package-private link from the field to its form, set while building the form.
	 */
	void setParentForm(Form parent) {
		Store.set("fields", getID(), "form_id", parent.getID());
	}

	/**
	 * Clears the stored response.
	 */
	void clearResponse() {
		Store.exec("UPDATE fields SET " + CLEAR_RESPONSE + " WHERE id = ?", getID());
	}
}
