package com.qualedex.babbage.model.internal;

import android.content.ContentValues;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.MultiSelectOptionField;
import com.qualedex.babbage.model.NumericField;
import com.qualedex.babbage.model.Store;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter that translates JSON data from services and imports it into the datastore.
 *
 * <p>The texts it accepts, the same from the server and from the demo assets. Dates are strings
 * {@code yyyy-MM-dd'T'HH:mm:ss'Z'} (UTC); a missing key leaves the value unset (null, false, 0).
 * Objects are matched on re-import by {@code uuid} (users also by {@code name}; subjects among the
 * user's own), so a re-import updates them in place and keeps their IDs.
 * <ul>
 * <li><b>User</b> ({@link #importUser}: the sign-in response; {@link #importDemoUser}: one object
 * of {@code demo_accounts.json}, which also holds {@code "password"} and {@code "studies"}):
 * <pre>{"uuid", "name", "email", "first_name", "last_name", "salt", "password_expiration"}</pre></li>
 * <li><b>Study</b>, each with its subjects for the user ({@link #importRoleAssignments}:
 * {@code {"studies": [Study...]}}; {@link #importDemoSubjects}: the array {@code [Study...]}):
 * <pre>{"uuid", "name", "subjects": [{"uuid", "subject_id", "subject_name", "crf_version"}]}</pre>
 * Studies and subjects of the user that the text no longer holds are removed.</li>
 * <li><b>Study configurations</b> ({@link #importStudyConfigurations}; "" changes nothing):
 * <pre>{"configurations": [{"app_name", "min_version", "clinro_enabled", "site_mode_enabled"}]}</pre></li>
 * <li><b>Study data</b> ({@link #importStudyData}): {@code {"base_url", "rave_enabled"}}, where
 * {@code base_url} is the absolute URL of the study's Rave site.</li>
 * <li><b>Subject data</b> ({@link #importSubjectData}), PSV: a header line of column names, then
 * one line of values, separated by {@code |}. Columns read: {@code SubjectID},
 * {@code SubjectName}, {@code CRFVersion}; others are ignored.</li>
 * <li><b>Forms</b> of a subject ({@link #importForms}; "" holds no forms; the edit checks text is
 * a JSON object and holds nothing the engine reads):
 * <pre>{"forms": [{"uuid", "oid", "name", "folder_oid", "folder_ordinal", "anytime",
 *   "open_at", "due_at", "close_at", "signature_required", "signature_label",
 *   "fields": [Field...]}]}</pre>
 * Forms of the subject that the text no longer holds are removed (the records of their anytime
 * completions stay). A Field is
 * <pre>{"oid", "type" (a {@link com.qualedex.babbage.model.Field.Type} name), "number", "label",
 *   "header", "visible" (default true), ...the attributes of its type}</pre>
 * <ul>
 * <li>TEXT: {@code "max_length"} (none: no limit)</li>
 * <li>NUMERIC: {@code "max_integer_digits", "max_decimal_digits", "manual_decimal_entry",
 * "integer_digits_required", "decimal_digits_required"}</li>
 * <li>DATE_TIME: {@code "with_date", "with_time", "hour24", "date_time_format"} (a
 * {@link java.text.SimpleDateFormat} pattern), {@code "distant_past"} (a date; default
 * 1900-01-01)</li>
 * <li>BRISTOL, WONG_BAKER: {@code "possible_responses"} (default 1 to 7; 0, 2, ... 10)</li>
 * <li>NRS, VAS, VAS_BOX, VAS_BOX_UPDATED: {@code "min", "max", "min_label", "median_label",
 * "max_label", "title", "subtitle", "footer", "orientation", "marker_style", "bar_style"} (the
 * last three by the names of their {@link com.qualedex.babbage.model.ScaleField} enums)</li>
 * <li>DICTIONARY: {@code "entries": [{"coded", "user"}]}</li>
 * <li>MULTI_SELECT_GROUP: {@code "options": [{"oid", "label", "visible"}]}, each stored as a
 * MULTI_SELECT_OPTION field of the group</li>
 * <li>TIMESTAMP, COMMENT: nothing more (a TIMESTAMP is stamped when the form is completed)</li>
 * </ul></li>
 * <li><b>Form responses</b>, the text {@link #exportFormResponses} gives and a form's upload file
 * holds: <pre>{"study_oid", "subject_uuid", "form_uuid", "form_oid", "folder_oid", "started_at",
 *   "completed_at", "signed", "fields": [{"oid", "value"}...]}</pre> with the fields that have a
 * response: a text, a dictionary entry's coded value, a number (scales, pictures), a numeric
 * field's text with {@code .} as separator, a date, or true/false for a multi-select option.</li>
 * </ul>
 */
public class DataConverter {
  /** The instance ID of the datastore the converter is bound to, for the handles it returns */
  private long datastoreInstanceID = 0;
  
  /**
   * Constructs a data converter and binds it to a datastore.
   * 
   * @param datastore
   *          the datastore to which converted data should be bound on import.
   */
  public DataConverter(Datastore datastore) {
    // Allocates the native converter bound to the datastore. Every converter must later be
    // released with dispose.
    create(datastore);
  }
  
  /** Destroys a represented data converter. */
  public void dispose() {
    // Frees the native converter, then zeroes the instance ID to mark it released. DemoClient calls
    // this in finally blocks so the converter is freed even when an import throws.
    delete();
    datastoreInstanceID = 0;
  }
  
  /**
   * A listener that can be registered to receive notification of changes, for example, to remove
   * files associated with a form as it is changed.
   */
  public interface DataConverterListener {
    
    /**
     * Handles an event that occurs when a form with the supplied ID is about to be updated.
     * Clients should remove any files associated with the existing form which are no longer
     * required.
     * 
     * @param formID
     *          ID of the form being updated.
     */
    void onExistingFormWillBeUpdated(long formID);
    
    /**
     * Handles an event that occurs once a form with the supplied ID is updated.
     * 
     * @param formID
     *          ID of the updated form.
     */
    void onExistingFormWasUpdated(long formID);
    
    /**
     * Handles an event that occurs when a form with the supplied ID is about to be removed from
     * the datastore. Clients should destroy any files associated with the form.
     * 
     * @param formID
     *          ID of the form being removed.
     */
    void onExistingFormWillBeRemoved(long formID);
    
    /**
     * Handles an event that occurs when a study with the supplied ID is about to be removed from
     * the datastore. Clients should destroy any files associated with its forms.
     * 
     * @param studyID
     *          ID of the study being removed.
     */
    void onExistingStudyWillBeRemoved(long studyID);
    
    /**
     * Handles an event that occurs when a subject with the supplied ID is about to be removed from
     * the datastore. Clients should destroy any files associated with its forms.
     * 
     * @param subjectID
     *          ID of the subject being removed.
     */
    void onExistingSubjectWillBeRemoved(long subjectID);
    
    /**
     * Handles an event that occurs when the CRF version has changed. Clients should remove files
     * associated with their current forms and subjects since they will no longer be valid.
     */
    void onCRFVersionDidChange();
    
    /**
     * Notification that a study configuration was updated.
     * 
     * @param studyID The ID of the study.
     */
    void onStudyConfigurationWasUpdated(long studyID);
  }
  
  /**
   * The listener that is notified of changes made by the converter.
   */
  private DataConverterListener listener;
  
  /** Assigns a listener to this DataConverter */
  public void setListener(DataConverterListener listener) {
    // Only one listener is kept. Setting a new one replaces the previous listener.
    this.listener = listener;
  }
  
  /** Removes any previously assigned listener to this DataConverter */
  public void removeListener() {
    // After this, the native callbacks below silently drop their events.
    this.listener = null;
  }
  
  /** Called from native code before a form is updated. */
  @SuppressWarnings("unused")
  private void formWillBeUpdated(long formID) {
    // These private callbacks are reached only from native code, which finds them by name and
    // signature. Renaming one or changing its parameters breaks the callback. With no listener
    // set, the event is dropped.
    if (this.listener != null)
      this.listener.onExistingFormWillBeUpdated(formID);
  }
  
  /** Called from native code after a form was updated. */
  @SuppressWarnings("unused")
  private void formWasUpdated(long formID) {
    // Paired with formWillBeUpdated for the same form ID, once the update has been applied.
    if (this.listener != null)
      this.listener.onExistingFormWasUpdated(formID);
  }
  
  /** Called from native code before a form is removed. */
  @SuppressWarnings("unused")
  private void formWillBeRemoved(long formID) {
    // Fires before removal, so the listener can still use the form ID to find files tied to that
    // form.
    if (this.listener != null)
      this.listener.onExistingFormWillBeRemoved(formID);
  }
  
  /** Called from native code before a study is removed. */
  @SuppressWarnings("unused")
  private void studyWillBeRemoved(long studyID) {
    // Fires before the study is removed from the datastore.
    if (this.listener != null)
      this.listener.onExistingStudyWillBeRemoved(studyID);
  }
  
  /** Called from native code before a subject is removed. */
  @SuppressWarnings("unused")
  private void subjectWillBeRemoved(long subjectID) {
    // Fires before the subject is removed from the datastore.
    if (this.listener != null)
      this.listener.onExistingSubjectWillBeRemoved(subjectID);
  }
  
  /** Called from native code when the CRF version changed. */
  @SuppressWarnings("unused")
  private void crfVersionDidChange() {
    // Carries no ID. The change applies to all current forms and subjects.
    if (this.listener != null)
      this.listener.onCRFVersionDidChange();
  }
  
  /** Called from native code after a study configuration was updated. */
  @SuppressWarnings("unused")
  private void studyConfigurationWasUpdated(long studyID) {
    // Fires after the configuration has been written for the study with this ID.
    if (this.listener != null)
      this.listener.onStudyConfigurationWasUpdated(studyID);
  }
  
  /**
   * Allocates and binds a native converter object.
   * 
   * @param datastore
   *          the datastore to which converted data should be committed.
   */
  private void create(Datastore datastore) {
    // The converter keeps only the instance ID of its datastore, for the handles it returns.
    datastoreInstanceID = Store.instanceID(datastore);
  }
  
  /** Dispose the native data converter. */
  private void delete() {
  }
  
  /**
   * Imports the user information in JSON Format.
   * 
   * @param userJSON
   *          the JSON data that represents the user.
   * @return the imported user object
   */
  public User importUser(String userJSON) throws JSONException {
    JSONObject user = new JSONObject(userJSON);
    String uuid = string(user, "uuid");
    String name = string(user, "name");
    ContentValues values = new ContentValues();
    values.put("uuid", uuid);
    values.put("name", name);
    values.put("email", string(user, "email"));
    values.put("first_name", string(user, "first_name"));
    values.put("last_name", string(user, "last_name"));
    values.put("salt", string(user, "salt"));
    Store.put(values, "password_expiration", date(user, "password_expiration"));
    long id = Store.firstID("SELECT id FROM users WHERE uuid = ? OR name = ?", uuid, name);
    return Store.user(handle(save("users", id, values)));
  }
  
  /**
   * Imports the user information in JSON Format used for the demo user.
   * 
   * @param userJSON
   *          the JSON data that represents the user.
   * @return the imported user object
   */
  public User importDemoUser(String userJSON) throws JSONException {
    // A demo account is a user object that also holds its password and studies, which are not
    // stored here.
    return importUser(userJSON);
  }
  
  /**
   * Imports the role assignments for a user.
   * 
   * @param userJSON
   *          the JSON data that represents the role assignments.
   * @param user
   *          the user associated with the data
   */
  public void importRoleAssignments(String userJSON, User user) throws JSONException {
    importStudies(new JSONObject(userJSON).getJSONArray("studies"), user);
  }
  
  /**
   * Imports the subjects in JSON Format for demo accounts.
   * 
   * @param demoSubjectJSON
   *          the JSON data that represents the demo subjects.
   * @param user
   *          the user associated with the data
   * @return the imported subject objects.
   */
  public List<Subject> importDemoSubjects(String demoSubjectJSON, User user) throws JSONException {
    return importStudies(new JSONArray(demoSubjectJSON), user);
  }
  
  /**
   * Stores the studies and the user's subjects in them, and removes the user's subjects that the
   * studies no longer hold, then the studies left with no subject.
   */
  private List<Subject> importStudies(JSONArray studies, User user) throws JSONException {
    List<Long> studyIDs = new ArrayList<Long>();
    List<Long> subjectIDs = new ArrayList<Long>();
    for (int i = 0; i < studies.length(); i++) {
      JSONObject study = studies.getJSONObject(i);
      String studyUUID = string(study, "uuid");
      ContentValues values = new ContentValues();
      values.put("uuid", studyUUID);
      values.put("name", study.optString("name"));
      long studyID = save("studies", Store.firstID("SELECT id FROM studies WHERE uuid = ?", studyUUID),
          values);
      studyIDs.add(studyID);
      JSONArray subjects = study.optJSONArray("subjects");
      for (int j = 0; subjects != null && j < subjects.length(); j++) {
        JSONObject subject = subjects.getJSONObject(j);
        String uuid = string(subject, "uuid");
        values = new ContentValues();
        values.put("uuid", uuid);
        values.put("study_id", studyID);
        values.put("user_id", user.getID());
        values.put("subject_id", string(subject, "subject_id"));
        values.put("name", string(subject, "subject_name"));
        values.put("crf_version", string(subject, "crf_version"));
        long subjectID = Store.firstID("SELECT id FROM subjects WHERE uuid = ? AND user_id = ?", uuid,
            user.getID());
        subjectIDs.add(save("subjects", subjectID, values));
      }
    }
    for (long subjectID : Store.ids("SELECT id FROM subjects WHERE user_id = ?", user.getID())) {
      if (!subjectIDs.contains(subjectID)) {
        for (long formID : Store.ids("SELECT id FROM forms WHERE subject_id = ?", subjectID)) {
          formWillBeRemoved(formID);
        }
        subjectWillBeRemoved(subjectID);
        Store.deleteForms("SELECT id FROM forms WHERE subject_id = ?", subjectID);
        Store.deleteFiles("SELECT file_path FROM envelopes WHERE subject_id = ?", subjectID);
        Store.exec("DELETE FROM envelopes WHERE subject_id = ?", subjectID);
        Store.exec("DELETE FROM subjects WHERE id = ?", subjectID);
      }
    }
    for (long studyID : Store.ids("SELECT id FROM studies"
        + " WHERE id NOT IN (SELECT study_id FROM subjects WHERE study_id IS NOT NULL)")) {
      if (!studyIDs.contains(studyID)) {
        studyWillBeRemoved(studyID);
        Store.exec("DELETE FROM study_configs WHERE study_id = ?", studyID);
        Store.exec("DELETE FROM studies WHERE id = ?", studyID);
      }
    }
    List<Subject> imported = new ArrayList<Subject>();
    for (long subjectID : subjectIDs) {
      imported.add(Store.subject(handle(subjectID)));
    }
    return imported;
  }
  
  /**
   * Imports the study configurations in JSON Format into an existing study object.
   * 
   * @param studyConfigurationJSON
   *          the JSON data that represents the study configuration.
   * @param study
   *          the study to extend with configuration.
   */
  public void importStudyConfigurations(String studyConfigurationJSON, Study study) throws JSONException {
    if (studyConfigurationJSON.isEmpty()) {
      return;
    }
    JSONArray configurations = new JSONObject(studyConfigurationJSON).getJSONArray("configurations");
    Store.exec("DELETE FROM study_configs WHERE study_id = ?", study.getID());
    for (int i = 0; i < configurations.length(); i++) {
      JSONObject configuration = configurations.getJSONObject(i);
      ContentValues values = new ContentValues();
      values.put("study_id", study.getID());
      values.put("app_name", string(configuration, "app_name"));
      values.put("min_version", string(configuration, "min_version"));
      values.put("clinro", configuration.optBoolean("clinro_enabled"));
      values.put("site_mode", configuration.optBoolean("site_mode_enabled"));
      Store.insert("study_configs", values);
    }
    studyConfigurationWasUpdated(study.getID());
  }
  
  /**
   * Imports the study data in JSON Format into an existing study object.
   * 
   * @param studyDataJSON
   *          the JSON data that represents study data.
   * @param study
   *          the study to extend with the data.
   */
  public void importStudyData(String studyDataJSON, Study study) throws JSONException {
    JSONObject data = new JSONObject(studyDataJSON);
    ContentValues values = new ContentValues();
    values.put("base_url", string(data, "base_url"));
    values.put("rave_enabled", data.optBoolean("rave_enabled"));
    save("studies", study.getID(), values);
  }
  
  /**
   * Imports the JSON-based forms and associated structure into the active datastore.
   * 
   * @param formsJSON
   *          the forms JSON description.
   * @param editChecksJSON
   *          the edit checks JSON description.
   * @param subject
   *          the assigned subject.
   * @return the imported form objects.
   */
  public List<Form> importForms(String formsJSON, String editChecksJSON, Subject subject) throws JSONException {
    // The edit checks hold nothing the engine reads.
    JSONArray forms = new JSONObject(formsJSON.isEmpty() ? "{}" : formsJSON).optJSONArray("forms");
    long subjectID = subject.getID();
    List<Long> kept = new ArrayList<Long>();
    for (int i = 0; forms != null && i < forms.length(); i++) {
      JSONObject form = forms.getJSONObject(i);
      ContentValues values = new ContentValues();
      values.put("uuid", string(form, "uuid"));
      values.put("subject_id", subjectID);
      values.put("oid", form.optString("oid"));
      values.put("name", form.optString("name"));
      values.put("folder_oid", string(form, "folder_oid"));
      values.put("folder_ordinal", form.optInt("folder_ordinal"));
      Store.put(values, "anytime", form.optBoolean("anytime"));
      Store.put(values, "open_at", date(form, "open_at"));
      Store.put(values, "due_at", date(form, "due_at"));
      Store.put(values, "close_at", date(form, "close_at"));
      Store.put(values, "sig_required", form.optBoolean("signature_required"));
      values.put("sig_label", string(form, "signature_label"));
      List<ContentValues> fields = fieldRows(form.optJSONArray("fields"));
      // Matched by uuid, so the form keeps its ID, responses and completions.
      long id = Store.firstID("SELECT id FROM forms WHERE subject_id = ? AND uuid = ? AND template_id IS NULL",
          subjectID, values.getAsString("uuid"));
      if (id == 0) {
        id = save("forms", id, values);
        importFields(id, fields);
      } else if (!matches("forms", id, values) || !fieldsMatch(id, fields)) {
        formWillBeUpdated(id);
        save("forms", id, values);
        importFields(id, fields);
        formWasUpdated(id);
      }
      kept.add(id);
    }
    for (long id : Store.ids("SELECT id FROM forms WHERE subject_id = ? AND template_id IS NULL", subjectID)) {
      if (!kept.contains(id)) {
        formWillBeRemoved(id);
        Store.deleteForms("?", id);
      }
    }
    List<Form> imported = new ArrayList<Form>();
    for (long id : kept) {
      imported.add(Store.form(handle(id)));
    }
    return imported;
  }
  
  /** The field rows of a form, in order, with each option of a multi-select group after it. */
  private static List<ContentValues> fieldRows(JSONArray fields) throws JSONException {
    List<ContentValues> rows = new ArrayList<ContentValues>();
    for (int i = 0; fields != null && i < fields.length(); i++) {
      JSONObject field = fields.getJSONObject(i);
      rows.add(fieldRow(field, field.optString("type"), rows.size()));
      JSONArray options = field.optJSONArray("options");
      for (int j = 0; options != null && j < options.length(); j++) {
        rows.add(fieldRow(options.getJSONObject(j), Field.Type.MULTI_SELECT_OPTION.name(), rows.size()));
      }
    }
    return rows;
  }
  
  private static ContentValues fieldRow(JSONObject field, String type, int ordinal) throws JSONException {
    try {
      Field.Type.valueOf(type);
    } catch (IllegalArgumentException e) {
      throw new JSONException("Not a field type: " + type);
    }
    ContentValues values = new ContentValues();
    values.put("oid", string(field, "oid"));
    values.put("type", type);
    values.put("number", string(field, "number"));
    values.put("label", field.optString("label"));
    values.put("header", string(field, "header"));
    Store.put(values, "visible", field.optBoolean("visible", true));
    values.put("ordinal", ordinal);
    values.put("attrs", field.toString());
    return values;
  }
  
  /**
   * The ID of the form's field that a row stands for: the same OID and type, and for an option the
   * same group. 0 if there is none.
   */
  private static long fieldID(long formID, ContentValues row, long group) {
    boolean option = Field.Type.MULTI_SELECT_OPTION.name().equals(row.getAsString("type"));
    return Store.firstID("SELECT id FROM fields WHERE form_id = ? AND oid = ? AND type = ?"
        + " AND IFNULL(parent_id, 0) = CAST(? AS INTEGER)", formID, row.getAsString("oid"),
        row.getAsString("type"), option ? group : 0);
  }
  
  private static boolean fieldsMatch(long formID, List<ContentValues> rows) {
    long group = 0;
    for (ContentValues row : rows) {
      long id = fieldID(formID, row, group);
      if (id == 0 || !matches("fields", id, row)) {
        return false;
      }
      group = Field.Type.MULTI_SELECT_OPTION.name().equals(row.getAsString("type")) ? group : id;
    }
    return Store.firstID("SELECT COUNT(*) FROM fields WHERE form_id = ?", formID) == rows.size();
  }
  
  /** Writes a form's fields, keeping the responses of those it had; the others go. */
  private static void importFields(long formID, List<ContentValues> rows) throws JSONException {
    List<Long> kept = new ArrayList<Long>();
    long group = 0;
    for (ContentValues row : rows) {
      boolean option = Field.Type.MULTI_SELECT_OPTION.name().equals(row.getAsString("type"));
      long id = fieldID(formID, row, group);
      ContentValues values = new ContentValues(row);
      values.put("form_id", formID);
      Store.put(values, "parent_id", option ? group : null);
      id = save("fields", id, values);
      group = option ? group : id;
      kept.add(id);
      Store.exec("DELETE FROM dict_entries WHERE field_id = ?", id);
      JSONArray entries = new JSONObject(row.getAsString("attrs")).optJSONArray("entries");
      for (int i = 0; entries != null && i < entries.length(); i++) {
        ContentValues entry = new ContentValues();
        entry.put("field_id", id);
        entry.put("ordinal", i);
        entry.put("coded", string(entries.getJSONObject(i), "coded"));
        entry.put("user_value", string(entries.getJSONObject(i), "user"));
        Store.insert("dict_entries", entry);
      }
    }
    for (long id : Store.ids("SELECT id FROM fields WHERE form_id = ?", formID)) {
      if (!kept.contains(id)) {
        Store.exec("DELETE FROM dict_entries WHERE field_id = ?", id);
        Store.exec("DELETE FROM fields WHERE id = ?", id);
      }
    }
  }
  
  /** Whether a row already holds these values. */
  private static boolean matches(String table, long id, ContentValues values) {
    StringBuilder sql = new StringBuilder("SELECT id FROM " + table + " WHERE id = ?");
    List<Object> args = new ArrayList<Object>();
    args.add(id);
    for (String column : values.keySet()) {
      if (values.get(column) == null) {
        sql.append(" AND ").append(column).append(" IS NULL");
      } else {
        sql.append(" AND ").append(column).append(" = ?");
        args.add(values.get(column));
      }
    }
    return Store.firstID(sql.toString(), args.toArray()) != 0;
  }
  
  /**
   * Imports subject data from JSON.
   * 
   * @param subjectDataJSON
   *          the subject data JSON description.
   * @param subject
   *          the assigned subject.
   */
  public void importSubjectData(String subjectDataJSON, Subject subject) throws PSVException {
    String[] lines = subjectDataJSON == null ? new String[0] : subjectDataJSON.trim().split("\\r?\\n");
    if (lines.length < 2) {
      throw new PSVException("Subject data needs a header line and a line of values");
    }
    List<String> columns = Arrays.asList(lines[0].split("\\|", -1));
    String[] row = lines[1].split("\\|", -1);
    if (row.length != columns.size()) {
      throw new PSVException("Subject data has " + row.length + " values for " + columns.size()
          + " columns");
    }
    String oldVersion = subject.getCRFVersion();
    ContentValues values = new ContentValues();
    String[][] names = {{"SubjectID", "subject_id"}, {"SubjectName", "name"},
        {"CRFVersion", "crf_version"}};
    for (String[] name : names) {
      if (columns.contains(name[0])) {
        values.put(name[1], row[columns.indexOf(name[0])]);
      }
    }
    if (values.size() > 0) {
      save("subjects", subject.getID(), values);
    }
    String newVersion = subject.getCRFVersion();
    if (oldVersion != null && !oldVersion.equals(newVersion)) {
      crfVersionDidChange();
    }
  }
  
  /**
   * Exports the responses of a form.
   * 
   * @param form
   *          the form to export values for.
   * @param odmStudyOid
   *          the Study OID for the form to export.
   * @return the exported responses.
   */
  public String exportFormResponses(Form form, String odmStudyOid) {
    try {
      JSONArray fields = new JSONArray();
      for (Field field : form.getFields()) {
        Object value = exportedResponse(field);
        if (value != null) {
          fields.put(new JSONObject().put("oid", field.getFieldOID()).put("value", value));
        }
      }
      return new JSONObject().put("study_oid", odmStudyOid)
          .put("subject_uuid", form.getParentSubject().getUUID())
          .put("form_uuid", form.getUUID())
          .put("form_oid", form.getFormOID())
          .put("folder_oid", form.getFolderOID())
          .put("started_at", format(form.getStartedAt()))
          .put("completed_at", format(form.getCompletedAt()))
          .put("signed", form.isSigned())
          .put("fields", fields).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /** A field's response as exported: text, number, date text or true/false; null if none. */
  private static Object exportedResponse(Field field) {
    long id = field.getID();
    switch (field.getFieldType()) {
      case NUMERIC:
        NumericField numeric = (NumericField) field;
        String number = numeric.responseToString(numeric.getSubjectResponse(), '.');
        return number.isEmpty() ? null : number;
      case DATE_TIME:
      case TIMESTAMP:
        return format(Store.date("fields", id, "r_date"));
      case MULTI_SELECT_OPTION:
        return ((MultiSelectOptionField) field).getSelected();
      default:
        // Text, or a dictionary entry's coded value; or the number of a scale or picture choice.
        String text = Store.text("fields", id, "r_text");
        return text != null ? text : Store.number("fields", id, "r_int");
    }
  }
  
  /** A date in the format of the imported texts, or null. */
  private static String format(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return date == null ? null : format.format(date);
  }
  
  /** A handle for a row of this converter's datastore. */
  private long handle(long id) {
    return Store.handle(datastoreInstanceID, id);
  }
  
  /** Updates the row with the ID, or inserts one if the ID is 0; returns the row ID. */
  private static long save(String table, long id, ContentValues values) {
    if (id == 0) {
      return Store.insert(table, values);
    }
    Store.db().update(table, values, "id = ?", new String[] {Long.toString(id)});
    return id;
  }
  
  /** A string value, or null if the key is missing or null. */
  private static String string(JSONObject object, String key) {
    return object.isNull(key) ? null : object.optString(key);
  }
  
  /** A date value ({@code yyyy-MM-dd'T'HH:mm:ss'Z'}, UTC), or null if the key is missing or null. */
  private static Date date(JSONObject object, String key) throws JSONException {
    String text = string(object, key);
    if (text == null) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(text);
    } catch (ParseException e) {
      throw new JSONException("Bad date for " + key + ": " + text);
    }
  }
  
}
