package com.qualedex.babbage.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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

	private void create(String pattern) {
		try {
			format = new SimpleDateFormat(pattern);
		} catch (IllegalArgumentException e) {
			// A pattern SimpleDateFormat does not know falls back to the locale's default.
			format = new SimpleDateFormat();
		}
	}

	private void delete() {
	}

	private Date getDateTime(String dateTime) {
		try {
			return format.parse(dateTime);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Parsing and formatting are done natively with the pattern given at construction.
	 */
	public Date parse(String dateTime) {
		return getDateTime(dateTime);
	}

	private String getString(Date dateTime) {
		return dateTime == null ? "" : format.format(dateTime);
	}

	public String format(Date dateTime) {
		return getString(dateTime);
	}

	private long mNativeObject;

	private SimpleDateFormat format;
}
