/*
 * Wraps a MULTI_SELECT_OPTION field row: its selected state is the r_int column read as a flag,
 * and its group is the row named by parent_id.
 */
package com.qualedex.babbage.model;

public class MultiSelectOptionField extends Field {
	MultiSelectOptionField(Datastore datastore) {
		create(datastore);
	}

	MultiSelectOptionField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private void create(Datastore datastore) {
		mNativeObject = newRow(datastore, Type.MULTI_SELECT_OPTION);
	}

	public boolean getSelected() {
		return Store.flag("fields", getID(), "r_int");
	}

	public void setSelected(boolean selected) {
		Store.set("fields", getID(), "r_int", selected);
	}

	public MultiSelectGroupField getParentField() {
		Long parent = Store.number("fields", getID(), "parent_id");
		// With no parent_id, this returns null rather than a group.
		return parent == null ? null : new MultiSelectGroupField(Store.handle(Store.instanceID(mNativeObject), parent));
	}
}
