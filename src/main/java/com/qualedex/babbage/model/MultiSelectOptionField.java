package com.qualedex.babbage.model;

public class MultiSelectOptionField extends Field {
	MultiSelectOptionField(Datastore datastore) {
		create(datastore);
	}

	MultiSelectOptionField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private native void create(Datastore datastore);

	/**
	 * Selection is stored on each option field, not on the group.
	 */
	public native boolean getSelected();

	public native void setSelected(boolean selected);

	public native MultiSelectGroupField getParentField();
}
