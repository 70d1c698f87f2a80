package com.qualedex.babbage.model;

import java.util.ArrayList;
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

	private void create(Datastore datastore) {
		mNativeObject = newRow(datastore, Type.DICTIONARY);
	}

	/**
	 * NOTE: Returns the most recently applied setSubjectResponse().
	 * 
	 * @return The dictionary response, if set, else <code>null</code>.
	 */
	public DictionaryResponse getSubjectResponse() {
		// The response is kept as the entry's coded value.
		String coded = Store.text("fields", getID(), "r_text");
		long entry = coded == null ? 0
				: Store.firstID("SELECT id FROM dict_entries WHERE field_id = ? AND coded = ?", getID(), coded);
		return entry == 0 ? null : new DictionaryResponse(Store.handle(Store.instanceID(mNativeObject), entry));
	}

    /**
     * NOTE: Returns the most recently applied setSubjectResponse()
     * @return The user value of dictionary response, if set, else <code>null</code>.
     */
    public String getSubjectResponseAsString() {
        DictionaryResponse response = getSubjectResponse();
        return response == null ? null : response.getUserValue();
    }

	/**
	 * Sets the dictionary response to be saved in the datastore.
	 */
	public void setSubjectResponse(DictionaryResponse response) {
		Store.set("fields", getID(), "r_text",
				response == null ? null : Store.text("dict_entries", Store.rowID(response.mNativeObject), "coded"));
	}

	@Override
	public Problem getResponseProblem() {
		return getSubjectResponse() == null ? Problem.FATAL_RESPONSE_MISSING : Problem.NONE;
	}

	/**
	 * Compare entries with equals(), which DictionaryResponse implements natively, rather than
	 * with ==.
	 */
	public List<DictionaryResponse> getPossibleResponses() {
		List<DictionaryResponse> responses = new ArrayList<DictionaryResponse>();
		for (long entry : Store.ids("SELECT id FROM dict_entries WHERE field_id = ? ORDER BY ordinal, id", getID())) {
			responses.add(new DictionaryResponse(Store.handle(Store.instanceID(mNativeObject), entry)));
		}
		return responses;
	}
}
