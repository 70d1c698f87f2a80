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
	public native boolean equals(Object o);
	
	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		// Deletes the native object even when this wrapper only wrapped an existing handle.
		delete();
	}
	
	private native void create(Datastore datastore);
	
	private native void delete();

    /**
     *  Returns study UUID value
     * @return UUID or null value
     */
    public native String getUUID();

    /**
     *  Returns Study ID value
     * @return ID value
     */
    public native long getID();

    /**
     *  Returns Study Name
     * @return Name of Study or null value
     */
	public native String getName();

    public native String getBaseURL();

    public native StudyConfiguration getConfigurationForApp(String appName);

    public native boolean isRaveEnabled();
}
