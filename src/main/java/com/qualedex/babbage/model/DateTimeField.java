package com.qualedex.babbage.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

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

	private void create(Datastore datastore) {
		mNativeObject = newRow(datastore, Type.DATE_TIME);
	}

	/** Gets the distant past value for this date, if set. */
	public Date getDistantPastResponse() {
		// A date as the converter reads them; 1900-01-01 when the field sets none.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(attrs().optString("distant_past"));
		} catch (ParseException e) {
			return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
		}
	}

	/**
	 * Gets the subject's response value as a <code>java.util.Date</code>.
	 */
	public Date getSubjectResponse() {
		return Store.date("fields", getID(), "r_date");
	}

    /**
     * Gets the subject's response value as a string
     * @return Response string or null
     */
    public String getSubjectResponseAsString() {
        Date response = getSubjectResponse();
        return response == null ? null : new RaveDateFormat(getDateTimeFormat()).format(response);
    }

	/**
	 * Sets the field's response value from a <code>java.util.Date</code>.
	 */
	public void setSubjectResponse(Date response) {
		Store.set("fields", getID(), "r_date", response);
	}

	@Override
	public Problem getResponseProblem() {
		Date response = getSubjectResponse();
		if (response == null) {
			return Problem.FATAL_RESPONSE_MISSING;
		} else if (response.after(new Date())) {
			return Problem.CONCERN_DATE_RESPONSE_IN_FUTURE;
		}
		return response.before(getDistantPastResponse()) ? Problem.CONCERN_DATE_RESPONSE_IN_DISTANT_PAST
				: Problem.NONE;
	}

	/**
	 * These format flags are read-only here; Java has no setters for them.
	 */
	public boolean isResponseWithDate() {
		return attrs().optBoolean("with_date");
	}

    public boolean isResponseWithTime() {
        return attrs().optBoolean("with_time");
    }

    public boolean isResponse24HourTime() {
        return attrs().optBoolean("hour24");
    }

    public String getDateTimeFormat() {
        return attrs().optString("date_time_format", "dd MMM yyyy HH:mm");
    }
}
