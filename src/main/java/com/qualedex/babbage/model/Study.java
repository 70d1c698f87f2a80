package com.qualedex.babbage.model;

/**
 * Data management class that stores the information for a study state. If a 
 * user has access to multiple studies, there would be multiple stateful 
 * <code>Study</code> objects provided by the datastore. <code>Study</code> 
 * objects are uniquely identified by the study uuid values.
 *
 */
public class Study extends DatastoreRelation {
    /** Creates a empty <code>Study</code> object */
	Study(Datastore datastore) {
		// Creates a new, empty native study bound to the datastore.
		create(datastore);
	}

    /** Wraps an existing native study object */
	Study(long nativeObject) {
		// Wraps an existing handle. Datastore.getStudy() makes a new wrapper on each call.
		mNativeObject = nativeObject;
	}

	/**
	 * Wrappers from separate lookups of the same study are distinct objects, so compare them with
	 * this native equals(), not ==.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Study && ((Study) o).getID() == getID();
	}

	@Override
	public int hashCode() {
		return (int) getID();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		// Deletes the native object even when this wrapper only wrapped an existing handle.
		delete();
	}
	
	private void create(Datastore datastore) {
		mNativeObject = Store.create(datastore, "studies");
	}
	
	private void delete() {
		// The wrapper holds only its handle, so there is nothing to free; the study stays stored.
	}

    /**
     *  Returns study UUID value
     * @return UUID or null value
     */
    public String getUUID() {
        return Store.text("studies", getID(), "uuid");
    }

    /**
     *  Returns Study ID value
     * @return ID value
     */
    public long getID() {
        return Store.rowID(mNativeObject);
    }

    /**
     *  Returns Study Name
     * @return Name of Study or null value
     */
	public String getName() {
		return Store.text("studies", getID(), "name");
	}

    public String getBaseURL() {
        return Store.text("studies", getID(), "base_url");
    }

    public StudyConfiguration getConfigurationForApp(String appName) {
        long id = appName == null ? 0 : Store.firstID(
                "SELECT id FROM study_configs WHERE study_id = ? AND app_name = ?", getID(), appName);
        return id == 0 ? null : new StudyConfiguration(Store.handle(Store.instanceID(mNativeObject), id));
    }

    public boolean isRaveEnabled() {
        return Store.flag("studies", getID(), "rave_enabled");
    }
}
