package com.qualedex.babbage.model.internal;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;

import java.util.List;

/**
 * Converter that translates JSON data from services and imports it into the datastore.
 *
 * <p>The texts it accepts, the same from the server and from the demo assets. Dates are strings
 * {@code yyyy-MM-dd'T'HH:mm:ss'Z'} (UTC); a missing key leaves the value unset (null, false, 0).
 * Objects are matched on re-import by {@code uuid} (users also by {@code name}), so a re-import
 * updates them in place and keeps their IDs.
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
 * Forms of the subject that the text no longer holds are removed. A Field is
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
 * </ul>
 */
public class DataConverter {
  /** Pointer to the native converter */
  private long mNativeObject = 0;
  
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
    // Frees the native converter, then zeroes the pointer to mark it released. DemoClient calls
    // this in finally blocks so the converter is freed even when an import throws.
    delete();
    mNativeObject = 0;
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
  private native void create(Datastore datastore);
  
  /** Dispose the native data converter. */
  private native void delete();
  
  /**
   * Imports the user information in JSON Format.
   * 
   * @param userJSON
   *          the JSON data that represents the user.
   * @return the imported user object
   */
  public native User importUser(String userJSON);
  
  /**
   * Imports the user information in JSON Format used for the demo user.
   * 
   * @param userJSON
   *          the JSON data that represents the user.
   * @return the imported user object
   */
  public native User importDemoUser(String userJSON);
  
  /**
   * Imports the role assignments for a user.
   * 
   * @param userJSON
   *          the JSON data that represents the role assignments.
   * @param user
   *          the user associated with the data
   */
  public native void importRoleAssignments(String userJSON, User user);
  
  /**
   * Imports the subjects in JSON Format for demo accounts.
   * 
   * @param demoSubjectJSON
   *          the JSON data that represents the demo subjects.
   * @param user
   *          the user associated with the data
   * @return the imported subject objects.
   */
  public native List<Subject> importDemoSubjects(String demoSubjectJSON, User user);
  
  /**
   * Imports the study configurations in JSON Format into an existing study object.
   * 
   * @param studyConfigurationJSON
   *          the JSON data that represents the study configuration.
   * @param study
   *          the study to extend with configuration.
   */
  public native void importStudyConfigurations(String studyConfigurationJSON, Study study);
  
  /**
   * Imports the study data in JSON Format into an existing study object.
   * 
   * @param studyDataJSON
   *          the JSON data that represents study data.
   * @param study
   *          the study to extend with the data.
   */
  public native void importStudyData(String studyDataJSON, Study study);
  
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
  public native List<Form> importForms(String formsJSON, String editChecksJSON, Subject subject);
  
  /**
   * Imports subject data from JSON.
   * 
   * @param subjectDataJSON
   *          the subject data JSON description.
   * @param subject
   *          the assigned subject.
   */
  public native void importSubjectData(String subjectDataJSON, Subject subject);
  
  /**
   * Exports the responses of a form.
   * 
   * @param form
   *          the form to export values for.
   * @param odmStudyOid
   *          the Study OID for the form to export.
   * @return the exported responses.
   */
  public native String exportFormResponses(Form form, String odmStudyOid);
  
}
