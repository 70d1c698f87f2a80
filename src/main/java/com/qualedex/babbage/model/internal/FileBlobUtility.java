package com.qualedex.babbage.model.internal;

import com.qualedex.babbage.model.Form;

import java.util.Date;

/**
 * Native helper for form files and sync state. DemoClient uses it to mark forms as synced without
 * contacting a server.
 */
public class FileBlobUtility {

	/**
	 *  Returns the path of the encrypted data file of a form.
	 * @param form The form to which the file blob is attached. 
	 * @return The path
	 */
	public native String getEncryptedDataFilePath(Form form);

	/**
	 * Updates the sync status of a form. 
	 * @param form The form to update.
	 * @param isSynced whether the form was synced
	 * @param syncedAt the time of the sync
	 * @param odmSubjectOid the OID to record for the sync
	 */
	public native void updateFormSyncStatus(Form form, boolean isSynced, Date syncedAt, String odmSubjectOid);
}
