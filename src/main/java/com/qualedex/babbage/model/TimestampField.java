package com.qualedex.babbage.model;

/** Represents a timestamp field of a Form. */
public class TimestampField extends Field {
  
  /**
   * Creates a new TimestampField.
   * 
   * @param datastore
   *          datastore to persist the TimestampField
   */
  TimestampField(Datastore datastore) {
    // Creates and persists a new native timestamp field in the given datastore.
    create(datastore);
  }
  
  /**
   * Wraps an existing TimestampField.
   * 
   * @param id
   *          ID of the persisted TimestampField.
   */
  TimestampField(long id) {
    // Wraps a timestamp field already persisted under this ID.
    super(id);
  }
  
  /**
   * Creates a new TimestampField and persists it to the datastore.
   * 
   * @param datastore
   *          datastore to persist the TimestampField
   */
  private void create(Datastore datastore) {
    mNativeObject = newRow(datastore, Type.TIMESTAMP);
  }
  
}
