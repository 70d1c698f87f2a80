package com.qualedex.babbage.model;

import java.util.Date;

/**
 * Represents a date/time field in a Rave study.
 */
public class DateTimeField extends Field {
	/* Constructors are package-private */
	DateTimeField(Datastore datastore) {
		// Creates a new native date/time field bound to the datastore.
		create(datastore);
	}

	/**
	 * Wraps an existing native handle without creating a new one.
	 */
	DateTimeField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private native void create(Datastore datastore);

	/** Gets the distant past value for this date, if set. */
	public native Date getDistantPastResponse();

	/**
	 * Gets the subject's response value as a <code>java.util.Date</code>.
	 */
	public native Date getSubjectResponse();

    /**
     * Gets the subject's response value as a string
     * @return Response string or null
     */
    public native String getSubjectResponseAsString();

	/**
	 * Sets the field's response value from a <code>java.util.Date</code>.
	 */
	public native void setSubjectResponse(Date response);

	/**
	 * These format flags are read-only here; Java has no setters for them.
	 */
	public native boolean isResponseWithDate();

    public native boolean isResponseWithTime();

    public native boolean isResponse24HourTime();

    public native String getDateTimeFormat();
}
