package com.qualedex.babbage.model;

import java.io.File;
import java.util.Hashtable;

/**
 * Keeps every created datastore keyed by its native instance ID, so related objects can map back
 * to their Java wrapper.
 */
public class DatastoreFactory {
	private static boolean initialized = false;
	/**
	 * Hashtable synchronizes each call, so dispose() on any thread can remove entries while
	 * create() adds them.
	 */
	private static Hashtable<Long, Datastore> datastoresByInstanceID = new Hashtable<Long, Datastore>();

	static Datastore lookupDatastoreInstance(long datastoreInstanceID) {
		return datastoresByInstanceID.get(datastoreInstanceID);
	}

	static void removeDatastoreInstance(long datastoreInstanceID) {
		datastoresByInstanceID.remove(datastoreInstanceID);
	}

	/**
	 * Activates disk storage. Must be called before any data can be
	 * stored.
	 * 
	 * @param directory
	 *            The directory to store data in
	 */
	public static synchronized void useDiskStorage(File directory) {
		// Any previous shared connection is released first, so this can be called again to switch
		// directories.
		_reset();
		DiskDatastore.initSharedConnection(directory);
		initialized = true;
	}

	/**
	 * Closes any shared connections to the datastore. Calls to dispose()
	 * are required for every datastore instance that has been created.
	 */
	public static synchronized void reset() {
		_reset();
	}

	private static void _reset() {
		// Releases only if a connection was opened, so reset() before useDiskStorage() does
		// nothing.
		if (initialized) {
			Datastore.releaseSharedConnection();
		}
		initialized = false;
	}

	/**
	 * Creates a Datastore object. You must use dispose() on the
	 * datastore object when you are finished with it.
	 */
	public static synchronized Datastore create() {
		if (!initialized) {
			throw new IllegalStateException("DatatoreFactory.useDiskStorage(dir) must be called first");
		}
		Datastore ds = new DiskDatastore();
		// Registered so getDatastore() can find it. dispose() removes the entry.
		datastoresByInstanceID.put(ds.getDatastoreInstanceID(), ds);
		return ds;
	}
}
