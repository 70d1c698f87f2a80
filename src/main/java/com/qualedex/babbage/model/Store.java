/*
 * Owns the single SQLite database and the helpers every model class uses to read and write it.
 * open creates the schema on a fresh file. Every other helper goes through db(), which throws
 * until open has run and again after close. Wrappers are built from handles that pack a Datastore
 * instance ID above a row ID. The typed getters turn one column of one row into text, a number, a
 * flag or a date, and put does the matching conversion for writes. deleteForms removes forms
 * together with their dependent rows and files.
 */
package com.qualedex.babbage.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's shared store: one SQLite database, {@code babbage.sqlite3} in the directory given to
 * {@link DatastoreFactory#useDiskStorage(File)}, shared by every Datastore instance.
 *
 * <p>A wrapper's handle ({@code mNativeObject}) is {@code (datastoreInstanceID << 32) | rowID}: the
 * row ID is the object's database ID, and the instance ID leads back to the Datastore that the
 * wrapper came from. Wrappers hold no state of their own; every getter reads the row and every
 * setter writes it, so a change is seen at once through any other wrapper or Datastore instance.
 * Row IDs come from AUTOINCREMENT, so they are positive, stable and never reused.
 *
 * <p>Dates are stored as epoch milliseconds, booleans as 0 or 1. A field's type attributes are kept
 * as the JSON object it was imported from (column {@code attrs}).
 */
public final class Store {
    static final String FILE_NAME = "babbage.sqlite3";
    /** The schema version, kept in {@code PRAGMA user_version}. */
    static final int SCHEMA_VERSION = 1;

    /**
     * These statements run once, in order, on a new database. Child rows refer to their parents
     * through plain INTEGER columns, so deletions have to be cascaded by hand, as deleteForms
     * does.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT UNIQUE,"
                + " email TEXT, first_name TEXT, last_name TEXT, salt TEXT, password_expiration INTEGER)",
        "CREATE TABLE studies (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, name TEXT,"
                + " base_url TEXT, rave_enabled INTEGER DEFAULT 0)",
        "CREATE TABLE study_configs (id INTEGER PRIMARY KEY AUTOINCREMENT, study_id INTEGER,"
                + " app_name TEXT, min_version TEXT, clinro INTEGER DEFAULT 0, site_mode INTEGER DEFAULT 0)",
        "CREATE TABLE subjects (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, study_id INTEGER,"
                + " user_id INTEGER, subject_id TEXT, name TEXT, crf_version TEXT)",
        "CREATE TABLE forms (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, subject_id INTEGER,"
                + " oid TEXT, folder_oid TEXT, folder_ordinal INTEGER DEFAULT 0, name TEXT,"
                + " anytime INTEGER DEFAULT 0, template_id INTEGER, open_at INTEGER, due_at INTEGER,"
                + " close_at INTEGER, started_at INTEGER, completed_at INTEGER,"
                + " sig_required INTEGER DEFAULT 0, sig_label TEXT, signed INTEGER DEFAULT 0,"
                + " signed_at INTEGER, last_sync_at INTEGER, last_sync_msg TEXT,"
                + " last_sync_ok INTEGER DEFAULT 0, export_path TEXT)",
        "CREATE TABLE fields (id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, parent_id INTEGER,"
                + " oid TEXT, type TEXT, number TEXT, label TEXT, header TEXT, visible INTEGER DEFAULT 1,"
                + " ordinal INTEGER DEFAULT 0, data_format TEXT, extended_format TEXT, attrs TEXT,"
                + " r_text TEXT, r_int INTEGER, r_i INTEGER, r_d INTEGER, r_sign INTEGER, r_date INTEGER)",
        "CREATE TABLE dict_entries (id INTEGER PRIMARY KEY AUTOINCREMENT, field_id INTEGER,"
                + " ordinal INTEGER, coded TEXT, user_value TEXT)",
        "CREATE TABLE envelopes (id INTEGER PRIMARY KEY AUTOINCREMENT, subject_id INTEGER,"
                + " file_uuid TEXT, file_path TEXT, md5 TEXT, metadata TEXT, collected_at INTEGER,"
                + " last_at INTEGER, last_msg TEXT, last_ok INTEGER DEFAULT 0)",
    };

    /**
     * Counts up from 1, so every Datastore instance gets a distinct nonzero ID for the life of the
     * process.
     */
    private static final AtomicLong instances = new AtomicLong();
    private static SQLiteDatabase db;
    private static File directory;

    private Store() {
    }

    static synchronized void open(String path) {
        directory = new File(path);
        db = SQLiteDatabase.openOrCreateDatabase(new File(directory, FILE_NAME), null);
        // A new file reports version 0. The tables are created in one transaction, so a failure
        // rolls back, leaves the version at 0, and the next open tries again.
        if (db.getVersion() == 0) {
            db.beginTransaction();
            try {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
                db.setVersion(SCHEMA_VERSION);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    static synchronized void close() {
        if (db != null) {
            db.close();
            // Clearing the field makes later calls fail in db() rather than reach a closed
            // database.
            db = null;
        }
    }

    /** The open database. */
    public static synchronized SQLiteDatabase db() {
        if (db == null) {
            throw new IllegalStateException("The datastore is not open");
        }
        return db;
    }

    /** The directory that holds the database, for the engine's files. */
    public static synchronized File directory() {
        return directory;
    }

    static long newInstanceID() {
        return instances.incrementAndGet();
    }

    public static long handle(long instanceID, long rowID) {
        // A row ID of 0 or less yields handle 0, which the wrapper factories below turn into null.
        // For example, instance 3 and row 5 give 3 * 2^32 + 5 = 12884901893.
        return rowID <= 0 ? 0 : (instanceID << 32) | rowID;
    }

    public static long rowID(long handle) {
        // Keeps the low 32 bits; 12884901893 gives 5.
        return handle & 0xffffffffL;
    }

    public static long instanceID(long handle) {
        // The unsigned shift brings the high bits back without sign extension; 12884901893 gives
        // 3.
        return handle >>> 32;
    }

    /** The instance ID of a Datastore, for building handles in other packages. */
    public static long instanceID(Datastore datastore) {
        return datastore.getDatastoreInstanceID();
    }

    /** One column of one row, or null if the row or the value is missing. */
    public static String text(String table, long id, String column) {
        // Table and column are pasted into the SQL and only the ID is bound, so both have to be
        // valid names from the calling code.
        Cursor c = db().rawQuery("SELECT " + column + " FROM " + table + " WHERE id = ?",
                new String[] {Long.toString(id)});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Same lookup as text, read as a long; a missing row and a NULL value both give null.
     */
    public static Long number(String table, long id, String column) {
        Cursor c = db().rawQuery("SELECT " + column + " FROM " + table + " WHERE id = ?",
                new String[] {Long.toString(id)});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    public static boolean flag(String table, long id, String column) {
        Long value = number(table, id, column);
        // Null and 0 both read as false; any other number reads as true.
        return value != null && value != 0;
    }

    public static Date date(String table, long id, String column) {
        Long value = number(table, id, column);
        // Stored dates are epoch milliseconds, so this reverses what put does with a Date.
        return value == null ? null : new Date(value);
    }

    /** Writes one column of one row; a Date is stored as epoch ms, a Boolean as 0 or 1. */
    public static void set(String table, long id, String column, Object value) {
        ContentValues values = new ContentValues();
        put(values, column, value);
        // Updates by ID; if the row is missing, the update changes nothing and raises no error.
        db().update(table, values, "id = ?", new String[] {Long.toString(id)});
    }

    public static void put(ContentValues values, String column, Object value) {
        // Null is tested first because instanceof is false for null. Any Number is stored as its
        // long value, so 2.7 becomes 2. Any other type is stored as its toString text.
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }

    public static long insert(String table, ContentValues values) {
        // Returns the new row ID, and throws an SQLException instead of returning -1 when the
        // insert fails.
        return db().insertOrThrow(table, null, values);
    }

    /** The IDs in the first column of a query's rows, in order. */
    public static List<Long> ids(String sql, Object... args) {
        List<Long> ids = new ArrayList<Long>();
        // Arguments go through strings, so a Date is bound as epoch milliseconds and compares with
        // the stored column.
        Cursor c = db().rawQuery(sql, strings(args));
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The first column of the first row as a number, or 0 if there is none. */
    public static long firstID(String sql, Object... args) {
        List<Long> ids = ids(sql, args);
        // 0 stands for none, the same value handle gives for a missing row.
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    public static void exec(String sql, Object... args) {
        // Unlike ids and deleteFiles, this passes its arguments to execSQL without converting
        // them.
        db().execSQL(sql, args);
    }

    /** A new empty row of the table, as a handle for the datastore. */
    static long create(Datastore datastore, String table) {
        ContentValues values = new ContentValues();
        // An insert of empty values would need a null-column hack, so id is given as NULL and
        // AUTOINCREMENT fills it in.
        values.putNull("id");
        return handle(datastore.getDatastoreInstanceID(), insert(table, values));
    }

    /** The subjects whose IDs a query selects, as wrappers for a datastore instance. */
    public static List<Subject> subjects(long instanceID, String sql, Object... args) {
        List<Subject> subjects = new ArrayList<Subject>();
        for (long id : ids(sql, args)) {
            subjects.add(new Subject(handle(instanceID, id)));
        }
        return subjects;
    }

    /**
     * Deletes the forms whose IDs a query selects, with their fields, dictionary entries and
     * export files.
     */
    public static void deleteForms(String formIDs, Object... args) {
        // The order matters. Paths are read while the form rows still exist, and entries are found
        // through fields before the fields are deleted. The args are bound again in each
        // statement, one set per use of formIDs.
        deleteFiles("SELECT export_path FROM forms WHERE id IN (" + formIDs + ")", args);
        exec("DELETE FROM dict_entries WHERE field_id IN (SELECT id FROM fields WHERE form_id IN ("
                + formIDs + "))", args);
        exec("DELETE FROM fields WHERE form_id IN (" + formIDs + ")", args);
        exec("DELETE FROM forms WHERE id IN (" + formIDs + ")", args);
    }

    /** Deletes the files whose paths a query selects. */
    public static void deleteFiles(String sql, Object... args) {
        Cursor c = db().rawQuery(sql, strings(args));
        try {
            while (c.moveToNext()) {
                // NULL paths are skipped, and the result of each delete is ignored.
                if (!c.isNull(0)) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
    }

    private static String[] strings(Object[] args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // A Date becomes epoch milliseconds so it compares with stored dates; everything else
            // is bound as its string value.
            strings[i] = arg instanceof Date ? Long.toString(((Date) arg).getTime()) : String.valueOf(arg);
        }
        return strings;
    }

    // Wrappers for the engine's classes outside this package, whose constructors are package-private.

    public static User user(long handle) {
        return handle == 0 ? null : new User(handle);
    }

    public static Subject subject(long handle) {
        return handle == 0 ? null : new Subject(handle);
    }

    public static Form form(long handle) {
        return handle == 0 ? null : new Form(handle);
    }

    /** The field of the handle, as the subclass of its type. */
    public static Field field(long handle) {
        // A handle of 0, or a row without a type, gives null instead of a wrapper.
        String type = handle == 0 ? null : text("fields", rowID(handle), "type");
        if (type == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a name that is not a Field.Type constant.
        // Every constant not listed below gets a ScaleField.
        switch (Field.Type.valueOf(type)) {
            case TEXT:
                return new TextField(handle);
            case NUMERIC:
                return new NumericField(handle);
            case DATE_TIME:
                return new DateTimeField(handle);
            case TIMESTAMP:
                return new TimestampField(handle);
            case BRISTOL:
            case WONG_BAKER:
                return new DiscreteField(handle);
            case COMMENT:
                return new CommentField(handle);
            case DICTIONARY:
                return new DictionaryField(handle);
            case MULTI_SELECT_GROUP:
                return new MultiSelectGroupField(handle);
            case MULTI_SELECT_OPTION:
                return new MultiSelectOptionField(handle);
            default:
                return new ScaleField(handle);
        }
    }
}
