/*
 * Reads, resets and completes form rows in the shared store. forms wraps the IDs that a condition
 * selects as Form objects. complete stamps TIMESTAMP fields and marks the form done. For an
 * original anytime form, complete first uses copyRows to copy the form, its fields and their
 * dictionary entries into a completion record, then clears the original with reset so it can be
 * filled again. Every call goes through Store, so the store must be open.
 */
package com.qualedex.babbage.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of forms in the {@link Store}: form lists, completion and reset. Public for the demo
 * client, which completes forms without walking them.
 */
public final class FormStore {
	/**
	 * The forms of a subject available at a date: open then and not completed, scheduled and
	 * anytime forms, without the records of anytime completions. Arguments: subject ID, date, date.
	 */
	static final String AVAILABLE = "subject_id = ? AND template_id IS NULL AND completed_at IS NULL"
			+ " AND (open_at IS NULL OR open_at <= ?) AND (close_at IS NULL OR ? < close_at)";

	private FormStore() {
	}

	/** The forms that match a condition on the forms table, in ID order. */
	static List<Form> forms(long datastoreInstanceID, String where, Object... args) {
		List<Form> forms = new ArrayList<Form>();
		// The condition is pasted into the SQL and its values are bound. Each ID is paired with
		// the given instance ID, so the Forms lead back to the calling Datastore.
		for (long id : Store.ids("SELECT id FROM forms WHERE " + where + " ORDER BY id", args)) {
			forms.add(new Form(Store.handle(datastoreInstanceID, id)));
		}
		return forms;
	}

	/** Clears a form's responses, start and signature, as a fresh start leaves it. */
	static void reset(long formID) {
		Store.exec("UPDATE fields SET " + Field.CLEAR_RESPONSE + " WHERE form_id = ?", formID);
		Store.exec("UPDATE forms SET started_at = NULL, signed = 0, signed_at = NULL WHERE id = ?", formID);
	}

	/**
	 * Completes a form: stamps its TIMESTAMP fields and marks it completed and not yet synced. An
	 * anytime form stays available: its completion is kept as a copy, a completion record linked
	 * to it, and the form itself is reset for the next time.
	 */
	public static void complete(Form form) {
		long id = form.getID();
		long now = new Date().getTime();
		// Stamping comes first so that, for an anytime form, the copied fields carry the time
		// before the original is reset.
		Store.exec("UPDATE fields SET r_date = ? WHERE form_id = ? AND type = ?", now, id, Field.Type.TIMESTAMP.name());
		long completed = id;
		// A null template_id means this is the original anytime form, not a completion record. For
		// example, completing form 7 copies it to a new row, say 12, with template_id 7, and row
		// 12 is the one marked completed at the end.
		if (form.isAnytime() && Store.number("forms", id, "template_id") == null) {
			ContentValues record = new ContentValues();
			record.put("template_id", id);
			completed = copyRows("forms", "id", id, record).get(id);
			ContentValues field = new ContentValues();
			field.put("form_id", completed);
			for (Map.Entry<Long, Long> copy : copyRows("fields", "form_id", id, field).entrySet()) {
				// All fields are copied before this loop runs, so each old parent ID, e.g. 30, can
				// be swapped for its copy's ID, e.g. 40, among the new form's fields.
				Store.exec("UPDATE fields SET parent_id = ? WHERE form_id = ? AND parent_id = ?",
						copy.getValue(), completed, copy.getKey());
				ContentValues entry = new ContentValues();
				entry.put("field_id", copy.getValue());
				copyRows("dict_entries", "field_id", copy.getKey(), entry);
			}
			reset(id);
		}
		Store.exec("UPDATE forms SET completed_at = ?, last_sync_ok = 0 WHERE id = ?", now, completed);
	}

	/** Copies the rows whose column holds the value, with some values changed; old ID to new ID. */
	private static Map<Long, Long> copyRows(String table, String column, long value, ContentValues changes) {
		Map<Long, Long> copies = new HashMap<Long, Long>();
		Cursor c = Store.db().rawQuery("SELECT * FROM " + table + " WHERE " + column + " = ?",
				new String[] {Long.toString(value)});
		try {
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, values);
				long id = values.getAsLong("id");
				// Dropping id lets AUTOINCREMENT give the copy a new row ID, and the changes then
				// overwrite the columns that must point at the new parent. If no rows match, the
				// map comes back empty.
				values.remove("id");
				values.putAll(changes);
				copies.put(id, Store.insert(table, values));
			}
		} finally {
			c.close();
		}
		return copies;
	}
}
