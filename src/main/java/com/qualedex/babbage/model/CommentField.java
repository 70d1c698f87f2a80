/*
 * Wraps a field row of COMMENT type: one constructor inserts a new row, the other adopts an
 * existing handle.
 */
package com.qualedex.babbage.model;

/**
 * Field holding comment text.
 */
public class CommentField extends Field {
	/* Constructors are package-private */
	CommentField(Datastore datastore) {
		create(datastore);
	}

	CommentField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private void create(Datastore datastore) {
		mNativeObject = newRow(datastore, Type.COMMENT);
	}
}
