package com.qualedex.babbage.model;

/**
 * Stores the configuration of a study for an app.
 *
 */
public class StudyConfiguration extends DatastoreRelation {
    /** Creates a empty <code>StudyConfiguration</code> object */
	StudyConfiguration(Datastore datastore) {
		// Creates a new, empty native configuration bound to the datastore.
		create(datastore);
	}

    /** Wraps an existing native configuration object */
	StudyConfiguration(long nativeObject) {
		// Wraps an existing native handle without creating a new one.
		mNativeObject = nativeObject;
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		// Deletes the native object when collected, including for wrapped handles.
		delete();
	}
	
	private native void create(Datastore datastore);
	
	private native void delete();

    /**
     *  Returns the configuration ID value
     * @return ID value
     */
    public native long getID();

    public native Study getStudy();

    public native String getAppName();

    public native String getMinVersion();

    public native boolean isMinVersionLessThanOrEqualToVersion(String otherVersionString);

    public native boolean isClinroEnabled();

    public native boolean isSiteModeEnabled();
}
