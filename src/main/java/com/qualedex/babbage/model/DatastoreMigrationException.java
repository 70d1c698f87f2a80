/*
 * Checked exception carrying the reason a datastore migration failed.
 */
package com.qualedex.babbage.model;

public class DatastoreMigrationException extends Exception {
	public DatastoreMigrationException(String reason) {
		super(reason);
	}
}
