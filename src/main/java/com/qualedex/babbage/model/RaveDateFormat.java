package com.qualedex.babbage.model;

import java.util.Date;

/**
 * The <code>RaveDateFormat</code> class provides date-time formatting
 * and parsing facilities for the implicit date-time format used by a
 * study.
 */
public class RaveDateFormat extends Field {
	/**
	 * Builds its own native formatter from the pattern, and finalize() deletes it.
	 */
	public RaveDateFormat(String pattern) {
		create(pattern);
	}

	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		delete();
	}

	private native void create(String pattern);

	private native void delete();

	private native Date getDateTime(String dateTime);

	/**
	 * Parsing and formatting are done natively with the pattern given at construction.
	 */
	public Date parse(String dateTime) {
		return getDateTime(dateTime);
	}

	private native String getString(Date dateTime);

	public String format(Date dateTime) {
		return getString(dateTime);
	}

	private long mNativeObject;
}
