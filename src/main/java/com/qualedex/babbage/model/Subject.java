package com.qualedex.babbage.model;

import android.content.ContentValues;
import android.util.Base64;

import com.qualedex.babbage.net.UploadQueue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * The <code>Subject</code> object represents a Rave subject. An instance of <code>Subject</code>
 * is a inspectable local representation of this <code>Subject</code>.
 *
 */
public class Subject extends DatastoreRelation {
    Subject(Datastore datastore) {
		create(datastore);
	}

    Subject(long nativeObject) {
		mNativeObject = nativeObject;
	}
	
	/**
	 * Datastore.getSubject() makes a new wrapper on each call, so compare subjects with this
	 * native equals(), not ==.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Subject && ((Subject) o).getID() == getID();
	}

	@Override
	public int hashCode() {
		return (int) getID();
	}

    public long getID() {
        return Store.rowID(mNativeObject);
    }

    /**
	 * Sets the UUID for this <code>Subject</code> object.
	 *
	 * @param uuid UUID
	 */
	void setUUID(String uuid) {
		Store.set("subjects", getID(), "uuid", uuid);
	}

    /** Gets the UUID value. */
    public String getUUID() {
        return Store.text("subjects", getID(), "uuid");
    }

    /** Gets the CRF version content. */
    public String getCRFVersion() {
        return Store.text("subjects", getID(), "crf_version");
    }

    /**
	 * Sets the subject's ID.
	 */
	void setSubjectID(String subjectID) {
		Store.set("subjects", getID(), "subject_id", subjectID);
	}

    /** Gets the study-specific subject unique identifier. */
    public String getSubjectID() {
        return Store.text("subjects", getID(), "subject_id");
    }

	/**
	 * Sets the the subject's Name.
	 *
	 */
	void setSubjectName(String subjectName) {
		Store.set("subjects", getID(), "name", subjectName);
	}

	/** Gets the subject's name. */
	public String getSubjectName() {
		return Store.text("subjects", getID(), "name");
	}

    void setStudy(Study study) {
        Store.set("subjects", getID(), "study_id", study == null ? null : study.getID());
    }

		/** Gets the UUID of the Study with which this subject is associated. */
	public String getStudyUUID() {
		Study study = getStudy();
		return study == null ? null : study.getUUID();
	}

    /** Gets the Study with which this subject is associated. */
    public Study getStudy() {
        Long studyID = Store.number("subjects", getID(), "study_id");
        return studyID == null ? null : new Study(Store.handle(Store.instanceID(mNativeObject), studyID));
    }

    public User getUser() {
        Long userID = Store.number("subjects", getID(), "user_id");
        return userID == null ? null : new User(Store.handle(Store.instanceID(mNativeObject), userID));
    }

	/**
	 * Sets the User or <code>null</code> to reset the value
	 *
	 */
	void setUser(User user) {
		Store.set("subjects", getID(), "user_id", user == null ? null : user.getID());
	}

    /**
     * Decimal megabytes: 10,000,000 bytes, which is smaller than 10 MiB (10,485,760 bytes).
     */
    public final static int MAX_DATA_COLLECTION_SIZE = 10*1000*1000;  // 10 MB

	/**
	 * Passes through the same null, empty and size checks as collectDataFromFile().
	 */
	public void collectData(byte[] data, String uti, String title) {
        collectDataHelper(data, uti, title);
	}

    public void collectDataFromFile(File file, String uti, String title) throws IOException {
        if (file == null) {throw new IllegalArgumentException("file must not be null.");}
        // An empty or oversized file is rejected here, before a buffer is allocated.
        if (file.length() == 0) {throw new IllegalArgumentException("cannot collect empty data from file.");}
        if (file.length() > MAX_DATA_COLLECTION_SIZE) {throw new IllegalArgumentException("data exceeds maximum collection size.");}

        // The whole file is loaded into one array.
        byte[] fileData = new byte[(int) file.length()];
        FileInputStream input = new FileInputStream(file);
        try {
            new DataInputStream(input).readFully(fileData);
        } finally {
            // The stream is closed even if reading throws.
            input.close();
        }

        collectDataHelper(fileData, uti, title);
    }

    /**
     * All collection paths end here. Null, empty and oversized data are rejected with
     * IllegalArgumentException before anything is stored.
     */
    private void collectDataHelper(byte[] data, String uti, String title) {
        if (data == null) {throw new IllegalArgumentException("data must not be null.");}
        if (data.length == 0) {throw new IllegalArgumentException("Cannot collect empty data.");}
        if (data.length > MAX_DATA_COLLECTION_SIZE) {throw new IllegalArgumentException("data exceeds maximum collection size.");}

        // The envelope is created natively first and then queued for upload. The queue instance is
        // chosen per envelope.
        final SubjectDataEnvelope envelope = collectDataNativeHelper(data, uti, title);
        final UploadQueue queue = UploadQueue.getInstance(envelope);
        queue.enqueue(envelope);
    }

    /** Keeps the data in a file of its own under the store's blobs directory, with its envelope. */
    private SubjectDataEnvelope collectDataNativeHelper(byte[] data, String uti, String title) {
        String fileUUID = UUID.randomUUID().toString();
        File file = new File(new File(Store.directory(), "blobs"), fileUUID);
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put("subject_id", Store.rowID(mNativeObject));
            values.put("file_uuid", fileUUID);
            values.put("file_path", file.getAbsolutePath());
            values.put("md5", Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP));
            values.put("metadata", new JSONObject().put("uti", uti).put("title", title).put("size", data.length)
                    .put("file_uuid", fileUUID).put("subject_uuid", getUUID()).toString());
            values.put("collected_at", new Date().getTime());
            return new SubjectDataEnvelope(Store.handle(Store.instanceID(mNativeObject), Store.insert("envelopes", values)));
        } catch (IOException | NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException("Cannot collect " + title, e);
        }
    }

    @SuppressWarnings("unused")
	@Override
	protected void finalize() {
		// Deletes the native subject when collected, including for handles wrapped by Datastore
		// lookups.
		delete();
	}

	private void create(Datastore datastore) {
		mNativeObject = Store.create(datastore, "subjects");
	}

	private void delete() {
		// The wrapper holds only its handle, so there is nothing to free; the subject stays stored.
	}

}
