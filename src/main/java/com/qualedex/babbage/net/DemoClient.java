package com.qualedex.babbage.net;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.FormStore;
import com.qualedex.babbage.model.Store;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.model.internal.DataConverter;
import com.qualedex.babbage.model.internal.FileBlobUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client implementation that is used in the context of demo user accounts. It is a
 * mock-implementation fed with JSON-based representations of studies, subjects, and forms that
 * have been pre-defined. It also adjusts some of the loaded forms to simulate more real-world
 * usage.
 */
@SuppressWarnings("static-method")
class DemoClient extends Client {
  /**
   * The source of demo data.
   */
  private DemoDataSource demoDataSource;
  
  /**
   * The file blob utility used to update the sync status of forms.
   **/
  private FileBlobUtility fileBlobUtility;
  
  /** The JSON-based representation of the user's account. */
  private JSONObject account;
  
  /**
   * Signals whether or not existing forms should be removed when subjects are loaded. Set each
   * time a demo account signs in.
   */
  private boolean needsFormReset;
  
  /** Instantiates a demo client. */
  public DemoClient(DemoDataSource demoDataSource, FileBlobUtility demoFileBlobUtility) {
    // The account stays null until a login succeeds, or until loadSubjects finds it by the user's
    // name.
    this.demoDataSource = demoDataSource;
    this.fileBlobUtility = demoFileBlobUtility;
  }
  
  @Override
  public ClientType getClientType() {
    return ClientType.DEMO;
  }
  
  @Override
  public String getApiVersion() {
    return "";
  }
  
  @Override
  public URL getBaseUrl() {
    return null;
  }
  
  @Override
  public void activateAccount(String username, String password, Environment environment) throws ApiException {
    // Demo accounts cannot be activated, so this always fails with 401.
    throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, null);
  }
  
  @Override
  public User login(Datastore datastore, String username, String password) throws ApiException {
    DataConverter converter = null;
    
    try {
        // The found account is kept on the client, and later loadSubjects calls read its "studies"
        // array.
        this.account = this.demoDataSource.findAccount(username);
        // An unknown username, or a password that differs from the account's "password" value,
        // gives 401. A missing field reads as "" through optString, and a null password never
        // matches.
        if (this.account == null || !this.account.optString("password").equals(password))
            throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, null);
        // The converter is created only after the credentials check passes, so a failed login
        // allocates no native converter.
        converter = new DataConverter(datastore);
        User user = converter.importDemoUser(this.account.toString());
        // Stores the password in the key store under this user's username-derived key.
        user.setPassword(password);
        // Makes the next loadSubjects clear the subjects' existing forms so they are imported
        // fresh.
        this.needsFormReset = true;
        return user;
    } catch (JSONException e) {
      throw new ApiException(-1, e);
    } finally {
      // The converter is disposed on every path, including the 401 and JSON failures.
      if (converter !=null) converter.dispose();
    }
  }
  
  @Override
  public String getPasswordHint(String username) {
    // Every username gets the same fixed hint.
    return "What is Tom Cruise's first name?";
  }
  
  @Override
  public void verifySecondaryPassword(String username, String password) throws ApiException {
    // The answer is compared case-insensitively against a fixed value. A null answer fails with
    // 404.
    if (password == null || !password.equalsIgnoreCase("tom"))
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid User Data for Attribute secondary_password", null);
  }
  
  @Override
  public void registerUser(Datastore datastore, String username, String password, String passwordConfirmation) {
    // No-op for demo accounts.
  }
  
  @Override
  public void resetPassword(String username) throws ApiException {
    // Password reset is not available for demo accounts, so this always fails with 404.
    throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, null);
  }
  
  @Override
  public List<Form> loadForms(Subject subject) throws ApiException {
    DataConverter converter = null;
    
    try {
      Datastore datastore = subject.getDatastore();
      converter = new DataConverter(datastore);
      // Converter events are forwarded to this client's listener through the adapter.
      converter.setListener(new Client.ConverterListenerAdapter());
      
      // For a subject UUID "x1" this is "forms_x1", read from the asset
      // "requests/loadFormsForSubject/forms_x1.json".
      String formsKey = "forms_" + subject.getUUID();
      String checksKey = "checks_" + subject.getUUID();
      String formsJSON = this.demoDataSource.loadRequest("loadFormsForSubject", formsKey);
      String checksJSON = this.demoDataSource.loadRequest("loadEditChecksForSubject", checksKey);
      // A missing checks asset comes back as "". It is replaced with an empty JSON object so
      // importForms always gets an object. The forms JSON gets no such default.
      checksJSON = "".equals(checksJSON) ? "{}" : checksJSON;
      List<Form> forms = converter.importForms(formsJSON, checksJSON, subject);
      
      // Adjust some of the imported forms to model specific demo situations (e.g., completed
      // forms, forms expiring, etc.).
      
      // One calendar month before now: the open date for the expiring demo forms.
      Calendar openCalendar = Calendar.getInstance();
      openCalendar.add(Calendar.MONTH, -1);
      Date monthAgo = openCalendar.getTime();
      
      User user = subject.getUser();
      
      for (Form f : forms) {
        // OIDs are matched exactly and case-sensitively. Forms with any other OID keep their
        // imported state.
        if (f.getFormOID().equals("ANYTIME_COMPLETED_OVER_DAY")) {
          // The form is completed first. The backdated time is then set on the form returned by
          // getMostRecentAnytimeCompletion.
          completeForm(f, user);
          Form anytimeForm = f.getMostRecentAnytimeCompletion();
          Calendar anytimeCompletedTime = Calendar.getInstance();
          // Five days back, so the completion is older than a day.
          anytimeCompletedTime.add(Calendar.DAY_OF_YEAR, -5);
          setFormCompletedAt(anytimeForm, anytimeCompletedTime.getTime());
        } else if (f.getFormOID().equals("ANYTIME_COMPLETED_WITHIN_DAY")) {
          completeForm(f, user);
          Form anytimeForm = f.getMostRecentAnytimeCompletion();
          Calendar anytimeCompletedTime = Calendar.getInstance();
          // Twenty-two hours back, inside one day but more than an hour ago.
          anytimeCompletedTime.add(Calendar.HOUR, -22);
          setFormCompletedAt(anytimeForm, anytimeCompletedTime.getTime());
        } else if (f.getFormOID().equals("ANYTIME_COMPLETED_WITHIN_HR")) {
          completeForm(f, user);
          Form anytimeForm = f.getMostRecentAnytimeCompletion();
          Calendar anytimeCompletedTime = Calendar.getInstance();
          // Fifty minutes back, inside the last hour.
          anytimeCompletedTime.add(Calendar.MINUTE, -50);
          setFormCompletedAt(anytimeForm, anytimeCompletedTime.getTime());
        } else if (f.getFormOID().equals("BRISTOL_DEMO_EXP_1HR")) {
          setFormOpenAt(f, monthAgo); // this is included for completeness to show how / that the
          // subject could have opened
          Calendar calendar = Calendar.getInstance();
          // Closes 50 minutes from now, so the form expires within the hour.
          calendar.add(Calendar.MINUTE, +50);
          setFormCloseAt(f, calendar.getTime());
        } else if (f.getFormOID().equals("BRISTOL_DEMO_EXPIRING_DAY")) {
          setFormOpenAt(f, monthAgo); // this is included for completeness to show how / that the
          // subject could have opened
          Calendar calendar = Calendar.getInstance();
          // Closes 10 hours from now, within the day.
          calendar.add(Calendar.HOUR, +10);
          setFormCloseAt(f, calendar.getTime());
        } else if (f.getFormOID().equals("BRISTOL_DEMO_EXPIRING_FUTURE")) {
          setFormOpenAt(f, monthAgo); // this is included for completeness to show how / that the
          // subject could have opened
          Calendar calendar = Calendar.getInstance();
          // Closes 32 hours from now, past the current day.
          calendar.add(Calendar.HOUR, +32);
          setFormCloseAt(f, calendar.getTime());
        } else if (f.getFormOID().equals("BRISTOL_DEMO_NEAR_DUE")) {
          setFormOpenAt(f, monthAgo); // this is included for completeness to show how / that the
          // subject could have opened
          Calendar calendar = Calendar.getInstance();
          // Closes 10 minutes from now.
          calendar.add(Calendar.MINUTE, +10);
          setFormCloseAt(f, calendar.getTime());
        } else if (f.getFormOID().equals("BRISTOL_DEMO_INCOMPLETE")) {
          Calendar startCal = Calendar.getInstance();
          // Marked as started 50 minutes ago but never completed.
          startCal.add(Calendar.MINUTE, -50);
          setFormStartedAt(f, startCal.getTime());
        }
      }
      // The returned list holds the imported form objects. The native setters above have already
      // saved the adjustments.
      return forms;
    } catch (JSONException e) {
      throw new ApiException(-1, e);
    } finally {
      if (converter != null) converter.dispose();
    }
  }
  
  /**
   * Sets the opening date on the given form and saves to disk.
   * 
   * @param form
   *          the form to save.
   * @param openDate
   *          the date on which the form was opened.
   */
  private static void setFormOpenAt(Form form, Date openDate) {
    if (form != null) Store.set("forms", form.getID(), "open_at", openDate);
  }
  
  /**
   * Sets the closing date on the given form and saves to disk.
   * 
   * @param form
   *          the form to save.
   * @param closeDate
   *          the date on which the form closes.
   */
  private static void setFormCloseAt(Form form, Date closeDate) {
    if (form != null) Store.set("forms", form.getID(), "close_at", closeDate);
  }
  
  /**
   * Sets the start date on the given form and saves to disk.
   * 
   * @param form
   *          the form to save.
   * @param startDate
   *          the date on which the form was started.
   */
  private static void setFormStartedAt(Form form, Date startDate) {
    if (form != null) Store.set("forms", form.getID(), "started_at", startDate);
  }
  
  /**
   * Completes the indicated form and saves it to disk.
   * 
   * @param form
   *          the form to save.
   * @param user
   *          the user associated with the form
   */
  private static void completeForm(Form form, User user) {
    if (form != null) FormStore.complete(form);
  }
  
  /**
   * Sets the completed date on the given form and saves to disk.
   * 
   * @param form
   *          the form to save.
   * @param completedDate
   *          the date on which the form was completed.
   */
  private static void setFormCompletedAt(Form form, Date completedDate) {
    if (form != null) Store.set("forms", form.getID(), "completed_at", completedDate);
  }
  
  @Override
  public void syncForm(Form form) {
    // The finally block runs even when the sleep is interrupted. The form is therefore always
    // marked synced, with the current time and a fixed OID.
    try {
      // Simulate the delay of a real sync.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      return;
    } finally {
      this.fileBlobUtility.updateFormSyncStatus(form, true, new Date(), "_A_fake_ODM_OID_");
    }
  }
  
  @Override
  public S3CredentialsProvider getSubjectDetails(Subject subject) throws ApiException {
    // Demo subjects have no upload credentials, so this always fails with 404.
    throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "Demo Client", null);
  }
  
  @Override
  public void loadSubjects(User user) throws ApiException {
    Datastore datastore = null;
    DataConverter converter = null;
    
    try {
      datastore = user.getDatastore();
      converter = new DataConverter(datastore);
      converter.setListener(new Client.ConverterListenerAdapter());
      // The account comes from the last successful login, or, on a client built since, from the
      // user's name. Without a "studies" entry nothing is imported and the form-reset flag stays
      // set.
      if (this.account == null)
        this.account = this.demoDataSource.findAccount(user.getUserName());
      if (this.account.has("studies")) {
        String studiesJSON = this.account.getJSONArray("studies").toString();
        converter.importDemoSubjects(studiesJSON, user);
        
        // After a new login, remove the existing forms of the user's subjects so that they are
        // loaded fresh.
        if (this.needsFormReset) {
          // The flag is cleared first, so only the first loadSubjects after each login removes
          // forms.
          this.needsFormReset = false;
          // Removal runs after the subjects are imported, so newly imported subjects have their
          // forms cleared too.
          for (Subject s : user.getSubjects())
              datastore.removeFormsForSubject(s.getID());
        }
      }
    } catch (JSONException e) {
      throw new ApiException(-1, e);
    } finally {
      if (converter != null) converter.dispose();
    }
  }
  
  @Override
  public void syncStudyConfiguration(Study study, User user) throws ApiException {
    Datastore datastore = null;
    DataConverter converter = null;

    try {
      datastore = study.getDatastore();
      converter = new DataConverter(datastore);
      converter.setListener(new Client.ConverterListenerAdapter());
      // For a study UUID "s1" this reads "requests/loadConfigurationForStudy/config_s1.json". A
      // missing asset yields "".
      String key = "config_" + study.getUUID();
      String studyConfigurationJSON = this.demoDataSource.loadRequest("loadConfigurationForStudy", key);
      converter.importStudyConfigurations(studyConfigurationJSON, study);
    } catch (JSONException e) {
      throw new ApiException(-1, e);
    } finally {
      if (converter != null) converter.dispose();
    }
  }
}
