package com.qualedex.babbage.model;

import java.util.Date;
import java.util.List;

/**
 * Data management class that stores the collected values for a a form.
 *  <code>Form</code> objects are identified by form OID values.
 * 
 * An <code>Form</code> is associated with one or more
 * <code>Field</code> objects representing collectable data. Each
 * <code>Field</code> object is a collectable unit of data; whether or
 * not it contains a <b>response</b> value is dependent on the state of
 * the instance of the CRF.
 * 
 * It is the responsibility of the user interface to display collected
 * responses in an appropriate format. As such, the interfaces for
 * getting and setting values are primitive types to avoid the
 * specification of a particular UI object.
 */
public class Form extends DatastoreRelation {
	/** Creates a empty <code>Form</code> object */
	Form(Datastore datastore) {
		// Creates a new, empty native form bound to the datastore.
		create(datastore);
	}

	/** Wraps an existing native form object */
	Form(long nativeObject) {
		// Wraps an existing handle. finalize() still deletes the native object for such wrappers.
		mNativeObject = nativeObject;
	}

	@Override
	public native boolean equals(Object o);

	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		delete();
	}

	private native void create(Datastore datastore);

	private native void delete();

    /**
     * Takes the password explicitly. It is private so callers go through sign(String), which
     * supplies the subject's user password.
     */
    private native boolean sign(String answer, String password);

    /**
     * Returns false without any native call when the form has no parent subject or the subject has
     * no user. That false looks the same as a failed signature.
     */
    public boolean sign(String answer) {
        Subject subject = getParentSubject();
        if (subject == null) {
            return false;
        }

        User user = subject.getUser();
        if (user == null) {
            return false;
        }

        // The password always comes from the subject's User, never from the caller.
        return sign(answer, user.getPassword());
    }

	/**
	 * Gets the date when data entry started.
	 * 
	 * @return the Started At date for this form, or <code>null</code>
	 *         if not started.
	 */
	public native Date getStartedAt();

	/**
	 * Gets the date when data entry was completed.
	 * 
	 * @return the Completed At date for this form, or
	 *         <code>null</code> if not complete.
	 */
	public native Date getCompletedAt();

	/**
	 * Gets the UUID of this Form.
	 * 
	 * @return the UUID of this Form.
	 */
	public native String getUUID();

	/**
	 * Gets the FormOID, the identifier of this form.
	 * 
	 * @return the FormOID for this form, or <code>null</code> if not
	 *         set.
	 */
	public native String getFormOID();

	/**
	 * Gets the FolderOID of the folder with which the form is
	 * associated.
	 * 
	 * @return the FolderOID string for this form, or <code>null</code>
	 *         if not associated with a folder.
	 */
	public native String getFolderOID();

	/** Returns the form name */
	public native String getName();

	/**
	 * Returns the ordinal (order number) for this form.
	 * 
	 * @return The order number of the form within it's parent Folder.
	 */
	public native int getFolderOrdinal();

	/**
	 * Gets the subject for whom this form is defined.
	 * 
	 * @return The {@link Subject} object for this form.
	 */
	public native Subject getParentSubject();

    /**
     * Retrieves a list of all fields available for this form and subject.
     * @return List of field references that are available for this form and subject
     */
    public native List<Field> getFields();

	/////////////////////////////////////////////////////////////////
    // Sync Support methods
    /////////////////////////////////////////////////////////////////

    /**
     * Gets the date of the last synchronization.
     * @return Date of the last sync operation, or <code>null</code>
     */
    public native Date getLastSynchronizedAt();

    /**
     * Sets the last synchronized date.
     * @param date Date value of last sync operation
     */
    public native void setLastSynchronizedAt(Date date);

    /** Gets the last sync message from the server, or <code>null</code>. */
    public native String getLastSyncMessage();

    /** Sets the last sync message from the server. */
    public native void setLastSyncMessage(String message);

    /** @return <code>true</code> if the last sync was successful. */
    public native boolean getLastSyncSuccess();

    /**
     * Notifies this <code>Form</code> of the success or failure of a
     * related sync operation.
     */
    public native void setLastSyncSuccess(boolean success);

    /////////////////////////////////////////////////////////////////
    // Completion Support Methods
    /////////////////////////////////////////////////////////////////

    public native Form getMostRecentAnytimeCompletion();

    /** <code>true</code> if incomplete form can be resumed. */
    public native boolean canResume();

    /////////////////////////////////////////////////////////////////
    // Lifecycle-related methods
    /////////////////////////////////////////////////////////////////

    public native Date getOpenAt();

    public native Date getDueAt();

    public native boolean isAnytime();

    public native String getSignatureLabel();

    public native Date getCloseAt();

    public native boolean isSignatureRequired();

    public native boolean isSigned();
}
