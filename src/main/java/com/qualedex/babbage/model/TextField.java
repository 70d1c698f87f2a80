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
  public int getMaximumResponseLength() {
    return attrs().optInt("max_length", Integer.MAX_VALUE);
  }
  
  /**
   * Gets the subject's response for this field.
   * 
   * @return the subject's response to the field.
   */
  public String getSubjectResponse() {
    return Store.text("fields", getID(), "r_text");
  }
  
  /**
   * Sets the subject's response to this field.
   * 
   * @param value
   *          the response that the subject has entered.
   */
  public void setSubjectResponse(String value) {
    // An empty text is no response.
    Store.set("fields", getID(), "r_text", value == null || value.isEmpty() ? null : value);
  }
  
  @Override
  public Problem getResponseProblem() {
    String response = getSubjectResponse();
    if (response == null) {
      return Problem.FATAL_RESPONSE_MISSING;
    }
    return response.length() > getMaximumResponseLength() ? Problem.FATAL_RESPONSE_OUT_OF_RANGE : Problem.NONE;
  }
  
  /**
   * Creates a new TextField and persists it to the datastore.
   * 
   * @param datastore
   *          datastore to persist the TextField.
   */
  private void create(Datastore datastore) {
    mNativeObject = newRow(datastore, Type.TEXT);
  }
  
}
