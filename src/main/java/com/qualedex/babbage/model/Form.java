package com.qualedex.babbage.model;

import java.util.ArrayList;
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
	public boolean equals(Object o) {
		return o instanceof Form && ((Form) o).getID() == getID();
	}

	@Override
	public int hashCode() {
		return (int) getID();
	}

	/** The form's database ID: positive, and the same for every wrapper of the form. */
	public long getID() {
		return Store.rowID(mNativeObject);
	}

	/** A handle, in this form's datastore, to a row of another table, or 0 for none. */
	private long handle(Long rowID) {
		return rowID == null ? 0 : Store.handle(Store.instanceID(mNativeObject), rowID);
	}

	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		delete();
	}

	private void create(Datastore datastore) {
		mNativeObject = Store.create(datastore, "forms");
	}

	private void delete() {
		// The row stays: a wrapper only refers to it.
	}

    /**
     * Takes the password explicitly. It is private so callers go through sign(String), which
     * supplies the subject's user password.
     */
    private boolean sign(String answer, String password) {
        if (answer == null || !answer.equals(password)) {
            return false;
        }
        Store.set("forms", getID(), "signed", true);
        Store.set("forms", getID(), "signed_at", new Date());
        return true;
    }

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
	public Date getStartedAt() {
		return Store.date("forms", getID(), "started_at");
	}

	/**
	 * Gets the date when data entry was completed.
	 * 
	 * @return the Completed At date for this form, or
	 *         <code>null</code> if not complete.
	 */
	public Date getCompletedAt() {
		return Store.date("forms", getID(), "completed_at");
	}

	/**
	 * Gets the UUID of this Form.
	 * 
	 * @return the UUID of this Form.
	 */
	public String getUUID() {
		return Store.text("forms", getID(), "uuid");
	}

	/**
	 * Gets the FormOID, the identifier of this form.
	 * 
	 * @return the FormOID for this form, or <code>null</code> if not
	 *         set.
	 */
	public String getFormOID() {
		return Store.text("forms", getID(), "oid");
	}

	/**
	 * Gets the FolderOID of the folder with which the form is
	 * associated.
	 * 
	 * @return the FolderOID string for this form, or <code>null</code>
	 *         if not associated with a folder.
	 */
	public String getFolderOID() {
		return Store.text("forms", getID(), "folder_oid");
	}

	/** Returns the form name */
	public String getName() {
		return Store.text("forms", getID(), "name");
	}

	/**
	 * Returns the ordinal (order number) for this form.
	 * 
	 * @return The order number of the form within it's parent Folder.
	 */
	public int getFolderOrdinal() {
		Long ordinal = Store.number("forms", getID(), "folder_ordinal");
		return ordinal == null ? 0 : ordinal.intValue();
	}

	/**
	 * Gets the subject for whom this form is defined.
	 * 
	 * @return The {@link Subject} object for this form.
	 */
	public Subject getParentSubject() {
		return Store.subject(handle(Store.number("forms", getID(), "subject_id")));
	}

    /**
     * Retrieves a list of all fields available for this form and subject.
     * @return List of field references that are available for this form and subject
     */
    public List<Field> getFields() {
        // Every field, the invisible ones and the options of multi-select groups included.
        List<Field> fields = new ArrayList<Field>();
        for (long id : Store.ids("SELECT id FROM fields WHERE form_id = ? ORDER BY ordinal, id", getID())) {
            fields.add(Store.field(handle(id)));
        }
        return fields;
    }

	/////////////////////////////////////////////////////////////////
    // Sync Support methods
    /////////////////////////////////////////////////////////////////

    /**
     * Gets the date of the last synchronization.
     * @return Date of the last sync operation, or <code>null</code>
     */
    public Date getLastSynchronizedAt() {
        return Store.date("forms", getID(), "last_sync_at");
    }

    /**
     * Sets the last synchronized date.
     * @param date Date value of last sync operation
     */
    public void setLastSynchronizedAt(Date date) {
        Store.set("forms", getID(), "last_sync_at", date);
    }

    /** Gets the last sync message from the server, or <code>null</code>. */
    public String getLastSyncMessage() {
        return Store.text("forms", getID(), "last_sync_msg");
    }

    /** Sets the last sync message from the server. */
    public void setLastSyncMessage(String message) {
        Store.set("forms", getID(), "last_sync_msg", message);
    }

    /** @return <code>true</code> if the last sync was successful. */
    public boolean getLastSyncSuccess() {
        return Store.flag("forms", getID(), "last_sync_ok");
    }

    /**
     * Notifies this <code>Form</code> of the success or failure of a
     * related sync operation.
     */
    public void setLastSyncSuccess(boolean success) {
        Store.set("forms", getID(), "last_sync_ok", success);
    }

    /////////////////////////////////////////////////////////////////
    // Completion Support Methods
    /////////////////////////////////////////////////////////////////

    /**
     * The latest completion record of an anytime form, or null if it has none. Each completion of
     * an anytime form is kept as a form of its own, linked to the form that was filled in.
     */
    public Form getMostRecentAnytimeCompletion() {
        return Store.form(handle(Store.firstID(
                "SELECT id FROM forms WHERE template_id = ? ORDER BY completed_at DESC, id DESC", getID())));
    }

    /** <code>true</code> if incomplete form can be resumed. */
    public boolean canResume() {
        Date closeAt = getCloseAt();
        return getStartedAt() != null && getCompletedAt() == null
                && (closeAt == null || new Date().before(closeAt));
    }

    /////////////////////////////////////////////////////////////////
    // Lifecycle-related methods
    /////////////////////////////////////////////////////////////////

    public Date getOpenAt() {
        return Store.date("forms", getID(), "open_at");
    }

    public Date getDueAt() {
        return Store.date("forms", getID(), "due_at");
    }

    public boolean isAnytime() {
        return Store.flag("forms", getID(), "anytime");
    }

    public String getSignatureLabel() {
        return Store.text("forms", getID(), "sig_label");
    }

    public Date getCloseAt() {
        return Store.date("forms", getID(), "close_at");
    }

    public boolean isSignatureRequired() {
        return Store.flag("forms", getID(), "sig_required");
    }

    public boolean isSigned() {
        return Store.flag("forms", getID(), "signed");
    }
}
