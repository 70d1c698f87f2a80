package com.qualedex.babbage.model;

import java.util.List;

/**
 * Represents a dictionary field in a Rave study.
 */
public class DictionaryField extends Field {
	/* Constructors are package-private */
	DictionaryField(Datastore datastore) {
		// Creates a new native dictionary field bound to the datastore.
		create(datastore);
	}

	/**
	 * Wraps an existing native handle without creating a new one.
	 */
	DictionaryField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private native void create(Datastore datastore);

	/**
	 * NOTE: Returns the most recently applied setSubjectResponse().
	 * 
	 * @return The dictionary response, if set, else <code>null</code>.
	 */
	public native DictionaryResponse getSubjectResponse();

    /**
     * NOTE: Returns the most recently applied setSubjectResponse()
     * @return The user value of dictionary response, if set, else <code>null</code>.
     */
    public native String getSubjectResponseAsString();

	/**
	 * Sets the dictionary response to be saved in the datastore.
	 */
	public native void setSubjectResponse(DictionaryResponse response);

	/**
	 * Compare entries with equals(), which DictionaryResponse implements natively, rather than
	 * with ==.
	 */
	public native List<DictionaryResponse> getPossibleResponses();
}
