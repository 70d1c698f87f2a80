package com.qualedex.babbage.model.internal;

import android.util.Log;

import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
	public String getEncryptedDataFilePath(Form form) {
		// Written anew on each call, from the form's export; a file that cannot be written is
		// missing, and the upload fails as offline.
		File file = new File(new File(Store.directory(), "blobs"), "form-" + form.getID());
		DataConverter converter = new DataConverter(form.getDatastore());
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(converter.exportFormResponses(form, form.getParentSubject().getStudyUUID()).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			Store.set("forms", form.getID(), "export_path", file.getAbsolutePath());
		} catch (IOException e) {
			Log.e("FileBlobUtility", "Cannot write " + file, e);
			file.delete();
		} finally {
			converter.dispose();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Updates the sync status of a form. 
	 * @param form The form to update.
	 * @param isSynced whether the form was synced
	 * @param syncedAt the time of the sync
	 * @param syncMessage the server's answer or the error, kept as the sync message
	 */
	public void updateFormSyncStatus(Form form, boolean isSynced, Date syncedAt, String syncMessage) {
		form.setLastSyncSuccess(isSynced);
		form.setLastSynchronizedAt(syncedAt);
		form.setLastSyncMessage(syncMessage);
	}
}
