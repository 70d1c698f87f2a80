package com.qualedex.babbage.net;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.model.internal.DataConverter;

import java.net.URL;
import java.util.List;

/**
 * The abstract base class for all of the clients that can interact with the servers, or represent
 * data from the user's cache. Provides common protocol for all implementing clients of the class.
 */
public abstract class Client {
  /** The server environments a client can connect to */
  public static enum Environment {
    /**
     * The environments a client can be pointed at. applyEnvironment does nothing unless a subclass
     * overrides it.
     */
    LOCALHOST, SANDBOX, VALIDATION, INNOVATE, PRODUCTION
  }
  
  /** The most recently constructed client instance */
  protected static Client instance;
  
  /** Applies the environment to the current client, if any. */
  public static void setEnvironment(Environment environment) {
    // Only the most recently constructed client receives the environment. If no client exists yet,
    // the call is ignored and not remembered for clients created later.
    if (instance != null)
      instance.applyEnvironment(environment);
  }
  
  /**
   * The type of a client implementation.
   */
  public static enum ClientType {
    /**
     * ClientFactory compares this type to decide whether it can reuse its cached client.
     */
    NETWORK, OFFLINE, HYBRID, DEMO
  }
  
  /** Returns the type of the client. */
  public abstract ClientType getClientType();
  
  /** Applies the environment to the client. Implemented by clients as needed. */
  @SuppressWarnings("static-method")
  void applyEnvironment(Environment environment) {
  }
  
  /** Constructs a client and registers it as the current instance */
  protected Client() {
    // Every construction replaces the static instance, so the newest client receives
    // setEnvironment calls even while an older one is still in use.
    instance = this;
  }
  
  /** An optional interface for listening to change events coming from the client. */
  public interface ClientListener {
    /**
     * Notification that a study configuration was updated.
     * 
     * @param studyID The ID of the study.
     */
    void onStudyConfigurationWasUpdated(long studyID);
    
    /**
     * Fires when a form is about to be updated. Clients should use this to remove any files
     * associated with the form that will no longer be needed.
     * 
     * @param formId
     *          the ID of the pre-existing form stored in the client.
     */
    void onFormWillBeUpdated(long formId);
    
    /**
     * Fires when a form has been updated.
     * 
     * @param formId
     *          the ID of the pre-existing form stored in the client.
     */
    void onFormWasUpdated(long formId);
    
    /**
     * Fires when a form is about to be removed from the datastore.
     * 
     * @param formId
     *          the ID of the pre-existing form stored in the client.
     */
    void onFormWillBeRemoved(long formId);
    
    /**
     * Fires when a study is about to be removed from the datastore.
     * 
     * @param studyId
     *          the ID of the study stored in the client.
     */
    void onStudyWillBeRemoved(long studyId);
    
    /**
     * Fires when a subject is about to be removed from the datastore.
     * 
     * @param subjectId
     *          the ID of the subject stored in the client.
     */
    void onSubjectWillBeRemoved(long subjectId);
    
    /**
     * Fires when the version of the CRF has changed. In such cases, clients must remove forms and
     * their files and start new.
     */
    void onCrfVersionChanged();
  }
  
  /** The client listener associated with this object. */
  private ClientListener listener;
  
  /** Assigns the client listener to get events on converter activities. */
  public void setListener(ClientListener listener) {
    // Only one listener is kept. Null stops all forwarding from ConverterListenerAdapter.
    this.listener = listener;
  }
  
  /** Login to the Gateway, and return the user object that was authenticated. */
  public abstract User login(Datastore datastore, String username, String password) throws ApiException;
  
  /**
   * Attempts to register a user account to the Gateway system.
   * 
   * @param datastore
   *          the datastore to which the user should be registered.
   * @param activationCode
   *          the activation code provided by the study coordinator.
   * @param password
   *          the password to assign.
   * @param passwordConfirmation
   *          a confirmation of the password to assign.
   * @throws ApiException
   *           if a problem occurs during the registration process.
   */
  public abstract void registerUser(Datastore datastore, String activationCode, String password, String passwordConfirmation) throws ApiException;
  
  /**
   * Sends a request to reset a password for the user to Gateway.
   * 
   * @param username
   *          the username for whom the password should be reset.
   * @throws ApiException
   *           if a problem occurs during the password reset process.
   */
  public abstract void resetPassword(String username) throws ApiException;
  
  /** Gets the hint question that was entered for the password reset */
  public abstract String getPasswordHint(String username) throws ApiException;
  
  /** Verifies that the secondary password is correct. */
  public abstract void verifySecondaryPassword(String username, String password) throws ApiException;
  
  /** Activates an account for the given environment */
  public abstract void activateAccount(String username, String password, Environment environment) throws ApiException;
  
  /** Loads the subjects for the given user */
  public abstract void loadSubjects(User user) throws ApiException;
  
  /** Synchronizes a study's configuration, updating the datastore as needed. */
  public abstract void syncStudyConfiguration(Study study, User user) throws ApiException;
  
  /** Loads upload credentials for a subject */
  public abstract S3CredentialsProvider getSubjectDetails(Subject subject) throws ApiException;
  
  /** Loads forms using the given subject */
  public abstract List<Form> loadForms(Subject subject) throws ApiException;
  
  /** Synchronizes a form */
  public abstract void syncForm(Form form) throws ApiException;
  
  /** Gets the current version */
  public abstract String getApiVersion();
  
  /** the core base URL currently being used */
  public abstract URL getBaseUrl();
  
  /**
   * The converter listener that forwards converter events to the client listener.
   */
  protected class ConverterListenerAdapter implements DataConverter.DataConverterListener {
    /**
     * As an inner class, the adapter reads the client's listener each time an event arrives. A
     * listener assigned after an import starts still receives the events that follow.
     */
    @Override
    public void onExistingFormWillBeUpdated(long formID) {
      // Each forwarder checks for null, so converter events are dropped while no client listener
      // is set.
      if (Client.this.listener != null)
        Client.this.listener.onFormWillBeUpdated(formID);
    }
    
    @Override
    public void onExistingFormWasUpdated(long formID) {
      if (Client.this.listener != null)
        Client.this.listener.onFormWasUpdated(formID);
    }
    
    @Override
    public void onExistingFormWillBeRemoved(long formID) {
      if (Client.this.listener != null)
        Client.this.listener.onFormWillBeRemoved(formID);
    }
    
    @Override
    public void onExistingStudyWillBeRemoved(long studyID) {
      if (Client.this.listener != null)
        Client.this.listener.onStudyWillBeRemoved(studyID);
    }
    
    @Override
    public void onExistingSubjectWillBeRemoved(long subjectID) {
      if (Client.this.listener != null)
        Client.this.listener.onSubjectWillBeRemoved(subjectID);
    }
    
    @Override
    public void onCRFVersionDidChange() {
      // The converter's onCRFVersionDidChange is forwarded under the client-side name
      // onCrfVersionChanged.
      if (Client.this.listener != null)
        Client.this.listener.onCrfVersionChanged();
    }
    
    @Override
    public void onStudyConfigurationWasUpdated(long studyId) {
      if (Client.this.listener != null)
        Client.this.listener.onStudyConfigurationWasUpdated(studyId);
    }
  }
}
