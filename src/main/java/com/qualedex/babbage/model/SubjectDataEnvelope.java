package com.qualedex.babbage.model;

import java.io.File;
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
  private void create(Datastore datastore) {
    mNativeObject = Store.create(datastore, "envelopes");
    Store.set("envelopes", getID(), "collected_at", new Date());
  }
  
  /** Releases the native object behind the represented subject data envelope. */
  private void delete() {
    // The record stays: a wrapper only refers to it.
  }
  
  /** Deletes the file associated with the subject data envelope. */
  public void deleteFile() {
    String path = getFilePath();
    if (path != null) {
      new File(path).delete();
    }
  }
  
  /**
   * Gets the unique persistent datastore ID for the represented subject data envelope.
   * 
   * @return the ID of this subject data envelope
   */
  public long getID() {
    return Store.rowID(mNativeObject);
  }
  
  /**
   * @return the date/time the file was recorded on the device.
   */
  public Date getCollectedAt() {
    return Store.date("envelopes", getID(), "collected_at");
  }
  
  /**
   * @return the MD5 hash of the file contents, used for file integrity verification.
   */
  public String getContentMD5() {
    return Store.text("envelopes", getID(), "md5");
  }
  
  /**
   * @return the absolute file path for the locally-stored file.
   */
  public String getFilePath() {
    return Store.text("envelopes", getID(), "file_path");
  }
  
  /**
   * @return the universally unique identifier for the file.
   */
  public String getFileUUID() {
    return Store.text("envelopes", getID(), "file_uuid");
  }
  
  /**
   * Describes the structure and type of the file.
   * 
   * @return JSON describing the file's structure and type.
   */
  public String getMetadata() {
    return Store.text("envelopes", getID(), "metadata");
  }
  
  /**
   * @return the subject with which the subject data envelope is associated.
   */
  public Subject getSubject() {
    Long subject = Store.number("envelopes", getID(), "subject_id");
    return subject == null ? null : Store.subject(Store.handle(Store.instanceID(mNativeObject), subject));
  }
  
  /**
   * @return the date/time of the last attempt to upload the file to the server.
   */
  public Date getLastUploadAttemptAt() {
    return Store.date("envelopes", getID(), "last_at");
  }
  
  /** @return a message describing the last error received on upload to the server, if available. */
  public String getLastUploadAttemptMessage() {
    return Store.text("envelopes", getID(), "last_msg");
  }
  
  /**
   * @return whether the last attempted upload to the server was successful or not.
   */
  public boolean isLastUploadAttemptSuccessful() {
    return Store.flag("envelopes", getID(), "last_ok");
  }
  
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
  public void logLastUploadAttempt(boolean wasSuccessful, Date date, String errorMessage) {
    Store.set("envelopes", getID(), "last_ok", wasSuccessful);
    Store.set("envelopes", getID(), "last_at", date);
    Store.set("envelopes", getID(), "last_msg", errorMessage);
  }
  
  /**
   * Tests whether this subject data envelope is equal to the given object.
   * 
   * @return <tt>true</tt> if the given object represents the same subject data envelope.
   */
  @Override
  public boolean equals(Object otherObject) {
    return otherObject instanceof SubjectDataEnvelope && ((SubjectDataEnvelope) otherObject).getID() == getID();
  }
  
  @Override
  public int hashCode() {
    return (int) getID();
  }
  
}
