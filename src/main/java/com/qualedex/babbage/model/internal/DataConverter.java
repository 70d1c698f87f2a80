package com.qualedex.babbage.model.internal;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;

import java.util.List;

/**
 * Converter that translates JSON data from services and imports it into the datastore.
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
