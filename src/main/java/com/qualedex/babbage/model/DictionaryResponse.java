package com.qualedex.babbage.model;

/**
 * Each wrapper deletes its native object in finalize(), including wrappers built from an existing
 * handle.
 */
public class DictionaryResponse extends DatastoreRelation {

	@Override
	public boolean equals(Object o) {
		return o instanceof DictionaryResponse
				&& Store.rowID(((DictionaryResponse) o).mNativeObject) == Store.rowID(mNativeObject);
	}

	@Override
	public int hashCode() {
		return (int) Store.rowID(mNativeObject);
	}

	DictionaryResponse(Datastore datastore) {
		create(datastore);
	}

	DictionaryResponse(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private void create(Datastore datastore) {
		mNativeObject = Store.create(datastore, "dict_entries");
	}

	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		delete();
	}

	private void delete() {
		// The entry stays: a wrapper only refers to it.
	}

	/**
	 * Package-private. Callers outside the package can set only the user value.
	 */
	void setCodedValue(String codedResponse) {
		Store.set("dict_entries", Store.rowID(mNativeObject), "coded", codedResponse);
	}

	/**
	 * Gets this response's user value. Returns <code>null</code> if not set.
	 */
	public String getUserValue() {
		return Store.text("dict_entries", Store.rowID(mNativeObject), "user_value");
	}

	/** Package-private, use the Field for which the response was created. */
	void setParentField(DictionaryField parent) {
		Store.set("dict_entries", Store.rowID(mNativeObject), "field_id", parent.getID());
	}

	public void setUserValue(String userValue) {
		Store.set("dict_entries", Store.rowID(mNativeObject), "user_value", userValue);
	}
}
