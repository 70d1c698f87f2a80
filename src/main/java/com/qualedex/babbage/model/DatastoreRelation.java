package com.qualedex.babbage.model;

/**
 * Abstract superclass for all relations in a specific
 * datastore. Includes methods that get the related Datastore instance
 * directly.
 * 
 * DatastoreRelations serve as a simple base-class for all datastore
 * objects (Users, Studies, Subjects).
 */
public abstract class DatastoreRelation {
	/**
	 * Package-private constructor, subclasses use this constructor to
	 * initialize the mNativeObject.
	 */
	DatastoreRelation() {
	}

	/**
	 * Package-private constructor, subclasses use this constructor to
	 * initialize the mNativeObject.
	 */
	DatastoreRelation(long nativeObject) {
		mNativeObject = nativeObject;
	}

	/**
	 * Returns null if the owning datastore was disposed or was not created through
	 * DatastoreFactory.create().
	 */
	public Datastore getDatastore() {
		return DatastoreFactory.lookupDatastoreInstance(getDatastoreAddressNative());
	}

	/**
	 * Native handle, set either by a subclass native create() or by wrapping an existing handle.
	 */
	protected long mNativeObject;

	private long getDatastoreAddressNative() {
		return Store.instanceID(mNativeObject);
	}
}
