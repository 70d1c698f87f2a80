/*
 * Datastore on the shared disk store: a static call opens the store in a directory, and each
 * instance just takes a new instance ID as its handle.
 */
package com.qualedex.babbage.model;

import java.io.File;

public class DiskDatastore extends Datastore {
	static void initSharedConnection(File directory) {
		boolean dataPathOK = directory.exists();
		if (!dataPathOK) {
			dataPathOK = directory.mkdirs();
		}
		// This fails before the store is opened.
		if (!dataPathOK) {
			throw new RuntimeException("Permission denied to create " + directory.getAbsolutePath());
		}
		DiskDatastore.initSharedConnectionNative(directory.getAbsolutePath());
	}

	private static void initSharedConnectionNative(String path) {
		Store.open(path);
	}

	DiskDatastore() {
		super();
		create();
	}

	private void create() {
		mNativeObject = Store.newInstanceID();
	}

	@Override
	protected void delete() {
		// Releases the instance only; the stored data stays.
	}
}
