package com.qualedex.babbage.model;

import java.util.List;

/**
 * Groups multi-select options. Each option is itself a field and points back to this group through
 * getParentField().
 */
public class MultiSelectGroupField extends Field {
	/* Constructors are package-private */
	MultiSelectGroupField(Datastore datastore) {
		create(datastore);
	}

	MultiSelectGroupField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private native void create(Datastore datastore);

	public native List<MultiSelectOptionField> getVisibleOptions();

	public native List<MultiSelectOptionField> getPossibleOptions();
}
