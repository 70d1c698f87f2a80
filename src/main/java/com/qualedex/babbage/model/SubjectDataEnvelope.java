package com.qualedex.babbage.model;

import java.util.Date;

/** Represents the binary data and respective metadata for a file recorded for a Subject. */
public class SubjectDataEnvelope extends DatastoreRelation {
  
  /**
   * Creates a new subject data envelope.
   * 
   * @param datastore
   *          datastore to persist the subject data envelope.
   */
  SubjectDataEnvelope(Datastore datastore) {
    // Binds this wrapper to a newly created native envelope in the given datastore. The ID
    // constructor below wraps one that already exists instead.
    create(datastore);
  }
  
  /**
   * Wraps an existing subject data envelope.
   * 
   * @param id
   *          ID of the persisted subject data envelope.
   */
  SubjectDataEnvelope(long id) {
    // Wraps an envelope that is already persisted under this ID, so no new record is created.
    super(id);
  }
  
  /**
   * When the collector finalizes this wrapper, the native object behind it is released. Because of
   * this, the release time depends on the garbage collector. deleteFile is a separate call that
   * this does not make.
   */
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Creates and persists a new data envelope.
   * 
   * @param datastore
   *          datastore to persist the subject data envelope.
   */
  private native void create(Datastore datastore);
  
  /** Releases the native object behind the represented subject data envelope. */
  private native void delete();
  
  /** Deletes the file associated with the subject data envelope. */
  public native void deleteFile();
  
  /**
   * Gets the unique persistent datastore ID for the represented subject data envelope.
   * 
   * @return the ID of this subject data envelope
   */
  public native long getID();
  
  /**
   * @return the date/time the file was recorded on the device.
   */
  public native Date getCollectedAt();
  
  /**
   * @return the MD5 hash of the file contents, used for file integrity verification.
   */
  public native String getContentMD5();
  
  /**
   * @return the absolute file path for the locally-stored file.
   */
  public native String getFilePath();
  
  /**
   * @return the universally unique identifier for the file.
   */
  public native String getFileUUID();
  
  /**
   * Describes the structure and type of the file.
   * 
   * @return JSON describing the file's structure and type.
   */
  public native String getMetadata();
  
  /**
   * @return the subject with which the subject data envelope is associated.
   */
  public native Subject getSubject();
  
  /**
   * @return the date/time of the last attempt to upload the file to the server.
   */
  public native Date getLastUploadAttemptAt();
  
  /** @return a message describing the last error received on upload to the server, if available. */
  public native String getLastUploadAttemptMessage();
  
  /**
   * @return whether the last attempted upload to the server was successful or not.
   */
  public native boolean isLastUploadAttemptSuccessful();
  
  /**
   * Logs the date and status of the last attempt to upload the file to the server.
   * 
   * @param wasSuccessful
   *          <tt>true</tt> if the attempt was successful, <tt>false</tt> otherwise.
   * @param date
   *          the date/time at which the attempt was made.
   * @param errorMessage
   *          a message describing the state of the attempt.
   */
  public native void logLastUploadAttempt(boolean wasSuccessful, Date date, String errorMessage);
  
  /**
   * Tests whether this subject data envelope is equal to the given object.
   * 
   * @return <tt>true</tt> if the given object represents the same subject data envelope.
   */
  @Override
  public native boolean equals(Object otherObject);
  
}
