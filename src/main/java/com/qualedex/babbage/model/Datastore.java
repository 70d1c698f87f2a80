package com.qualedex.babbage.model;

import android.os.AsyncTask;

import com.qualedex.babbage.Babbage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The central Babbage interface to the datastore backend. All
 * Study-specific configurations and responses are persisted by the
 * datastore. Subclasses implement the specific datastore backend
 * persistence and storage algorithms and are not used directly by the
 * application.
 * 
 * All datastore implementations must be subclasses of Datastore and
 * are created with <code>DatastoreFactory</code>.
 * 
 * You must call dispose() when you have finished using a datastore,
 * or risk running out of memory.
 * 
 * @see com.qualedex.babbage.model.DatastoreFactory
 */
public abstract class Datastore {
	/**
	 * Handle to the native datastore. Zero means it was never created or is already disposed, and
	 * dispose() relies on that.
	 */
	protected long mNativeObject;

	/**
	 * Package-private constructor, instances are created by
	 * DatastoreFactory.create().
	 */
	Datastore() {
		/* The mNativeObject field is initialized natively by the
		 * subclass. */
	}

	/**
	 * This method must be called before the datastore is garbage
	 * collected or the C++ objects will not be deleted. Failure to call
	 * dispose() could be a serious memory leak.
	 */
	public void dispose() {
		// The zero check makes dispose() safe to repeat, so a later call or the finalizer after an
		// explicit dispose() does nothing.
		if (mNativeObject != 0) {
			// Removed from the factory registry first, so DatastoreRelation.getDatastore() stops
			// finding this instance before its native object is deleted.
			DatastoreFactory.removeDatastoreInstance(getDatastoreInstanceID());
			delete();
			// Zeroing the handle marks this instance as disposed for later dispose() calls.
			mNativeObject = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Fallback for instances that were never disposed. It runs on the finalizer thread at an
		// unpredictable time, so call dispose() explicitly rather than relying on this.
		dispose();
		super.finalize();
	}

	/**
	 * Subclasses free their native object here. Because of the zero check, dispose() calls this at
	 * most once per handle.
	 */
	protected abstract void delete();

	/* package-private */long getDatastoreInstanceID() {
		return mNativeObject;
	}

	/**
	 * Sets the encryption key shared by the datastores.
	 * 
	 * @param key
	 *            The key to use (any binary data)
	 */
	public static void setSharedKey(byte[] key) {
		// The store is not encrypted: it lives in the app's private directory, and
		// SharedKeyHolder keeps the key for the library's Java code.
	}

	/**
	 * Only called by DatastoreFactory, and only after a shared connection was opened.
	 */
	static void releaseSharedConnection() {
		Store.close();
	}

	/**
	 * Returns true if a background migration task was started and false if no migration is needed.
	 * The listener may be null. The task is an AsyncTask, so execute() is expected to be called on
	 * the main thread.
	 */
	public static boolean migrateIfNeeded(Babbage.MigrationCallback listener) {
        if (isMigrationRequired()) {
            new MigrationTask(listener).execute();
            return true;
        } else {
            return false;
        }
	}
	
	public static boolean isMigrationRequired() {
		// The store has had one schema only (Store.SCHEMA_VERSION), so no store is older.
		return false;
	}
	
	/**
	 * Carries the migration failure, or null on success, from the background thread to
	 * onPostExecute().
	 */
	private static class MigrationTask extends AsyncTask<Void, Void, DatastoreMigrationException> {
		private Babbage.MigrationCallback listener;
		
		public MigrationTask(Babbage.MigrationCallback listener) {
			this.listener = listener;
		}
		
		@Override
		protected DatastoreMigrationException doInBackground(Void... params) {
			// Runs off the main thread. Only DatastoreMigrationException is caught and handed on;
			// other exceptions propagate.
			return runMigration(params);
		}
		
		@Override
		protected void onPostExecute(DatastoreMigrationException result) {
			notifyError(result);
		}

		/**
		 * Opens its own datastore, so DatastoreFactory.useDiskStorage() must have been called
		 * first. Otherwise create() throws IllegalStateException.
		 */
		protected DatastoreMigrationException runMigration(Void... params) {
			Datastore database = DatastoreFactory.create();
			DatastoreMigrationException exception = null;
			
			try {
				database.migrate();
			} catch (DatastoreMigrationException e) {
				exception = e;
			} finally {
				// Disposed in finally, so the native datastore is freed whether or not migration
				// throws.
				database.dispose();
			}
			
			return exception;
		}
		
		/** Reports the migration result; <code>e</code> is <code>null</code> on success. */
		protected void notifyError(DatastoreMigrationException e) {
			if (listener != null) {
				if (e == null) {
					listener.onSuccess();
				} else {
					listener.onFailure(e);
				}
			}
		}
	}

	/**
	 * Runs the datastore migration. Used by migrateIfNeeded().
	 */
	void migrate() throws DatastoreMigrationException {
		// Nothing to upgrade: see isMigrationRequired().
	}
	
	public void reread() {
		// Nothing is cached: every getter reads the shared store, so writes made through other
		// instances are already visible.
	}

	/** Deletes all user data from this instance */
	public void nuke() {
		Store.deleteFiles("SELECT file_path FROM envelopes");
		Store.deleteForms("SELECT id FROM forms");
		for (String table : new String[] {"envelopes", "subjects", "study_configs", "studies", "users"}) {
			Store.exec("DELETE FROM " + table);
		}
	}

	/** Removes incomplete form responses that have expired. */
	public void purgeExpiredIncompleteFormResponses() {
		// The rows stay, since alarms and intents may still hold their IDs.
		for (long id : Store.ids("SELECT id FROM forms WHERE completed_at IS NULL AND started_at IS NOT NULL"
				+ " AND close_at < ?", new Date())) {
			FormStore.reset(id);
		}
	}

	public List<Study> getStudies() {
		List<Study> studies = new ArrayList<Study>();
		for (long id : Store.ids("SELECT id FROM studies ORDER BY id")) {
			studies.add(new Study(Store.handle(getDatastoreInstanceID(), id)));
		}
		return studies;
	}

	public List<Subject> getSubjects() {
		return Store.subjects(getDatastoreInstanceID(), "SELECT id FROM subjects ORDER BY id");
	}

	public List<Subject> getSubjectsForUser(long userID) {
		return Store.subjects(getDatastoreInstanceID(),
				"SELECT id FROM subjects WHERE user_id = ? ORDER BY id", userID);
	}

	/**
	 * Each lookup below returns null when the native side yields a zero handle. Otherwise it
	 * creates a new wrapper on every call, so compare results with equals(), not ==.
	 */
	public User getUser(String name) {
		long uid = getNativeUser(name);
		return uid == 0 ? null : new User(uid);
	}

	public User getUser(long databaseID) {
		long uid = getNativeUserWithDatabaseID(databaseID);
		return uid == 0 ? null : new User(uid);
	}

	private long getNativeUser(String name) {
		return name == null ? 0 : handle("SELECT id FROM users WHERE name = ?", name);
	}

    private long getNativeUserWithDatabaseID(long databaseID) {
		return handle("SELECT id FROM users WHERE id = ?", databaseID);
	}

	/** The handle of the first row a query selects, or 0 if there is none. */
	private long handle(String sql, Object... args) {
		return Store.handle(getDatastoreInstanceID(), Store.firstID(sql, args));
	}

	public Study getStudy(String uuid) {
		long sid = getNativeStudy(uuid);
		return sid == 0 ? null : new Study(sid);
	}

	public Study getStudy(long databaseID) {
		long sid = getNativeStudyWithDatabaseID(databaseID);
		return sid == 0 ? null : new Study(sid);
	}

	private long getNativeStudy(String uuid) {
		return uuid == null ? 0 : handle("SELECT id FROM studies WHERE uuid = ?", uuid);
	}

	private long getNativeStudyWithDatabaseID(long databaseID) {
		return handle("SELECT id FROM studies WHERE id = ?", databaseID);
	}

	public Subject getSubject(String studyUUID, String uuid) {
		long sid = getNativeSubject(studyUUID, uuid);
		return sid == 0 ? null : new Subject(sid);
	}

	public Subject getSubject(long databaseID) {
		long sid = getNativeSubjectWithDatabaseID(databaseID);
		return sid == 0 ? null : new Subject(sid);
	}

	private long getNativeSubject(String studyUUID, String uuid) {
		return studyUUID == null || uuid == null ? 0 : handle("SELECT subjects.id FROM subjects"
				+ " JOIN studies ON studies.id = subjects.study_id WHERE studies.uuid = ? AND subjects.uuid = ?",
				studyUUID, uuid);
	}

	private long getNativeSubjectWithDatabaseID(long databaseID) {
		return handle("SELECT id FROM subjects WHERE id = ?", databaseID);
	}

    /**
     * Retrieves all forms for this datastore.
     * @return List of form references for this datastore
     */
    public List<Form> getForms() {
        return getAllForms();
    }

    /**
     * Retrieves the forms for this datastore that are currently available to be completed
     * by a subject.
     * @param subjectID Parent subject ID
     * @return List of all available forms for a particular subject
     */
    public List<Form> getAvailableFormsForSubject(long subjectID) {
        // The overloads without a date use the current time as the reference date for
        // availability.
        return getAvailableFormsForSubject(subjectID, new Date());
    }

    /**
     * Retrieves all of the available scheduled forms for this datastore.
     * @param subjectID Parent subject ID
     * @return List of Scheduled form references for this datastore
     */
    public List<Form> getAvailableScheduledFormsForSubject(long subjectID) {
        return getAvailableScheduledFormsForSubject(subjectID, new Date());
    }

    /**
     * Retrieves all of the available anytime forms for this datastore
     * @param subjectID Parent subject ID
     * @return List of Anytime Form references for this datastore.
     */
    public List<Form> getAvailableAnytimeFormsForSubject(long subjectID) {
        return  getAvailableAnytimeFormsForSubject(subjectID, new Date());
    }

    /** The completed forms not yet synced, so that an upload ends their turn in this list. */
    public List<Form> getCompletedForms() {
        return FormStore.forms(getDatastoreInstanceID(), "completed_at IS NOT NULL AND last_sync_ok = 0");
    }

    public List<Form> getIncompleteForms() {
        return FormStore.forms(getDatastoreInstanceID(), "completed_at IS NULL");
    }

    /**
     * Retrieves all completed form references for this subjectID.
     * @param subjectID is a parent subjectID for this datastore
     * @return List of all completed form references for this subjectID
     */
    public List<Form> getCompletedFormsForSubject(long subjectID) {
        // Synced forms leave the list, as they leave the screen.
        return FormStore.forms(getDatastoreInstanceID(),
                "subject_id = ? AND completed_at IS NOT NULL AND last_sync_ok = 0", subjectID);
    }

    /** The forms of a subject, completion records left out. */
    public List<Form> getForms(long subjectID) {
        return FormStore.forms(getDatastoreInstanceID(), "subject_id = ? AND template_id IS NULL", subjectID);
    }

    /**
     * Retrieves a count for all form references for this subject for this datastore
     * @param subjectID the list of forms should be for this subjectID
     * @return Count for all form references for this subject for this datastore
     */
    public int getTotalFormCountForSubject(long subjectID) {
        return (int) Store.firstID("SELECT COUNT(*) FROM forms WHERE subject_id = ?", subjectID);
    }
    public void removeFormsForSubject(long subjectID) {
        Store.deleteForms("SELECT id FROM forms WHERE subject_id = ?", subjectID);
    }

    public Form getForm(long databaseID) {
        long fid = getNativeFormWithDatabaseID(databaseID);
        return fid == 0 ? null : new Form(fid);
    }

    /**
     * The envelope is found through its file blob record. A zero handle means none exists and
     * gives null.
     */
    public SubjectDataEnvelope getEnvelope(long databaseID) {
        long fid = getNativeFileBlobWithDatabaseID(databaseID);
        return fid == 0 ? null : new SubjectDataEnvelope(fid);
    }

    public Field getField(long id) {
        return Store.field(Store.handle(getDatastoreInstanceID(), id));
    }

	/** The envelopes not yet uploaded. */
	public List<SubjectDataEnvelope> getCollectedData() {
		List<SubjectDataEnvelope> envelopes = new ArrayList<SubjectDataEnvelope>();
		for (long id : Store.ids("SELECT id FROM envelopes WHERE last_ok = 0 ORDER BY id")) {
			envelopes.add(new SubjectDataEnvelope(Store.handle(getDatastoreInstanceID(), id)));
		}
		return envelopes;
	}

    private List<Form> getAvailableFormsForSubject(long subjectID,
                                                          Date refDate) {
        return FormStore.forms(getDatastoreInstanceID(), FormStore.AVAILABLE, subjectID, refDate, refDate);
    }

    private List<Form> getAvailableScheduledFormsForSubject(long subjectID,
                                                                   Date refDate) {
        return FormStore.forms(getDatastoreInstanceID(), FormStore.AVAILABLE + " AND anytime = 0",
                subjectID, refDate, refDate);
    }

    private List<Form> getAvailableAnytimeFormsForSubject(long subjectID,
                                                                 Date refDate) {
        return FormStore.forms(getDatastoreInstanceID(), FormStore.AVAILABLE + " AND anytime = 1",
                subjectID, refDate, refDate);
    }
    
    private List<Form> getAllForms() {
        return FormStore.forms(getDatastoreInstanceID(), "1");
    }

    private long getNativeFormWithDatabaseID(long databaseID) {
        return handle("SELECT id FROM forms WHERE id = ?", databaseID);
    }

    private long getNativeFileBlobWithDatabaseID(long databaseID) {
        return handle("SELECT id FROM envelopes WHERE id = ?", databaseID);
    }
}
