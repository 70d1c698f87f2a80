package com.qualedex.babbage.model;

/**
 * Each wrapper deletes its native object in finalize(), including wrappers built from an existing
 * handle.
 */
public class DictionaryResponse extends DatastoreRelation {

	@Override
	public native boolean equals(Object o);

	DictionaryResponse(Datastore datastore) {
		create(datastore);
	}

	DictionaryResponse(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private native void create(Datastore datastore);

	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		delete();
	}

	private native void delete();

	/**
	 * Package-private. Callers outside the package can set only the user value.
	 */
	native void setCodedValue(String codedResponse);

	/**
	 * Gets this response's user value. Returns <code>null</code> if not set.
	 */
	public native String getUserValue();

	/** Package-private, use the Field for which the response was created. */
	native void setParentField(DictionaryField parent);

	public native void setUserValue(String myUserValue);
}
