package com.qualedex.babbage.model;

/**
 * Represents a field whose data type is textual and whose value is stored in
 * {@link #getSubjectResponse()}.
 */
public class TextField extends Field {
  
  /**
   * Creates a new TextField.
   * 
   * @param datastore
   *          datastore to persist the TextField.
   */
  TextField(Datastore datastore) {
    // Creates and persists a new native field through create. Unlike the envelope and user
    // wrappers, this class declares no finalize of its own.
    create(datastore);
  }
  
  /**
   * Wraps an existing TextField.
   * 
   * @param id
   *          ID of the persisted TextField.
   */
  TextField(long id) {
    // Wraps a field already persisted under this ID, so no new record is created.
    super(id);
  }
  
  /**
   * @return the configured maximum length of the subject's response.
   */
  public native int getMaximumResponseLength();
  
  /**
   * Gets the subject's response for this field.
   * 
   * @return the subject's response to the field.
   */
  public native String getSubjectResponse();
  
  /**
   * Sets the subject's response to this field.
   * 
   * @param value
   *          the response that the subject has entered.
   */
  public native void setSubjectResponse(String value);
  
  /**
   * Creates a new TextField and persists it to the datastore.
   * 
   * @param datastore
   *          datastore to persist the TextField.
   */
  private native void create(Datastore datastore);
  
}
