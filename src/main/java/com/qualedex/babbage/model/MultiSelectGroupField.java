/*
 * Wraps a MULTI_SELECT_GROUP field row whose options are other field rows that point back at it
 * through parent_id. Both option lists run one query and wrap each ID as an option.
 */
package com.qualedex.babbage.model;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectGroupField extends Field {
	/* Constructors are package-private */
	MultiSelectGroupField(Datastore datastore) {
		create(datastore);
	}

	MultiSelectGroupField(long nativeObject) {
		mNativeObject = nativeObject;
	}

	private void create(Datastore datastore) {
		mNativeObject = newRow(datastore, Type.MULTI_SELECT_GROUP);
	}

	public List<MultiSelectOptionField> getVisibleOptions() {
		return options("SELECT id FROM fields WHERE parent_id = ? AND visible = 1 ORDER BY ordinal, id");
	}

	public List<MultiSelectOptionField> getPossibleOptions() {
		return options("SELECT id FROM fields WHERE parent_id = ? ORDER BY ordinal, id");
	}

	private List<MultiSelectOptionField> options(String sql) {
		List<MultiSelectOptionField> options = new ArrayList<MultiSelectOptionField>();
		for (long option : Store.ids(sql, getID())) {
			// Reusing this group's instance ID makes the options resolve to the same Datastore.
			options.add(new MultiSelectOptionField(Store.handle(Store.instanceID(mNativeObject), option)));
		}
		return options;
	}
}
