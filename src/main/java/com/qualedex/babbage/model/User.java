package com.qualedex.babbage.model;

import android.content.Context;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.crypto.SecureKeyStore;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

/** Represents a registered user of the application. */
public class User extends DatastoreRelation {
  
  /** Password storage prefix in terms of username */
  private static final String PASSWORD_PREF_PREFIX = "com.qualedex.babbage.model.password/";
  
  /**
   * The user's password, cached in memory once it has been loaded from or saved to the
   * SecureKeyStore.
   */
  private String password;
  
  /**
   * Creates a new user.
   * 
   * @param datastore
   *          datastore to persist the user.
   */
  User(Datastore datastore) {
    create(datastore);
  }
  
  /**
   * Wraps an existing user.
   * 
   * @param id
   *          ID of the persisted user.
   */
  User(long id) {
    super(id);
  }
  
  /**
   * When the collector finalizes this wrapper, the native user object is released. The password
   * cached in this wrapper is discarded with it.
   */
  @Override
  protected void finalize() {
    delete();
  }
  
  /** Creates a new user and persists it to the datastore. */
  private void create(Datastore datastore) {
    mNativeObject = Store.create(datastore, "users");
  }
  
  /** Releases the native object behind the represented user. */
  private void delete() {
    // The wrapper holds only its handle, so there is nothing to free; the user stays stored.
  }
  
  /**
   * @return the user's UUID (<tt>uuid</tt> attribute).
   */
  public String getUUID() {
    return Store.text("users", getID(), "uuid");
  }
  
  /**
   * @return the email address associated with the user.
   */
  public String getEmail() {
    return Store.text("users", getID(), "email");
  }
  
  /**
   * @return first name of the user (<tt>first_name</tt> attribute).
   */
  String getFirstName() {
    return Store.text("users", getID(), "first_name");
  }
  
  /**
   * @return last name of the user (<tt>last_name</tt> attribute).
   */
  String getLastName() {
    return Store.text("users", getID(), "last_name");
  }
  
  /**
   * @return the <tt>salt</tt> attribute of the user.
   */
  String getSalt() {
    return Store.text("users", getID(), "salt");
  }
  
  /**
   * @return the username (<tt>name</tt> attribute).
   */
  public String getUserName() {
    return Store.text("users", getID(), "name");
  }
  
  /**
   * @return the password expiration date (<tt>password_expiration</tt> attribute), if set.
   */
  public Date getPasswordExpiration() {
    return Store.date("users", getID(), "password_expiration");
  }
  
  /**
   * Gets the unique persistent datastore ID for the represented user.
   * 
   * @return the ID of this user.
   */
  public long getID() {
    return Store.rowID(mNativeObject);
  }
  
  /**
   * Gets the subjects enrolled for the user.
   * 
   * @return zero or more Subjects registered to respond to forms as the user.
   */
  public List<Subject> getSubjects() {
    return Store.subjects(Store.instanceID(mNativeObject),
        "SELECT id FROM subjects WHERE user_id = ? ORDER BY id", getID());
  }
  
  /**
   * Tests whether this user is equal to the given object.
   * 
   * @return <tt>true</tt> if the given object represents the same user.
   */
  @Override
  public boolean equals(Object otherObject) {
    return otherObject instanceof User && ((User) otherObject).getID() == getID();
  }
  
  @Override
  public int hashCode() {
    return (int) getID();
  }
  
  /**
   * Sets the user's UUID.
   * 
   * @param userUUID
   *          the UUID to assign for the user.
   */
  void setUUID(String userUUID) {
    Store.set("users", getID(), "uuid", userUUID);
  }
  
  /**
   * Changes the user's first name (<tt>first_name</tt> attribute).
   * 
   * @param firstName
   *          the new <tt>first_name</tt>.
   */
  void setFirstName(String firstName) {
    Store.set("users", getID(), "first_name", firstName);
  }
  
  /**
   * Changes the user's last name (<tt>last_name</tt> attribute).
   * 
   * @param lastName
   *          the new <tt>last_name</tt>.
   */
  void setLastName(String lastName) {
    Store.set("users", getID(), "last_name", lastName);
  }
  
  /**
   * Changes the user's email (<tt>email</tt> attribute).
   * 
   * @param email
   *          the new <tt>email</tt>.
   */
  void setEmail(String email) {
    Store.set("users", getID(), "email", email);
  }
  
  /**
   * Changes the password expiration for the user (<tt>password_expiration</tt> attribute).
   * 
   * @param passwordExpiration
   *          the date and time at which the user's password expires.
   */
  void setPasswordExpiration(Date passwordExpiration) {
    Store.set("users", getID(), "password_expiration", passwordExpiration);
  }
  
  /**
   * Changes the user's username (<tt>name</tt> attribute).
   * 
   * @param userName
   *          the new <tt>name</tt>.
   */
  void setUserName(String userName) {
    Store.set("users", getID(), "name", userName);
  }
  
  /**
   * Changes the user's salt (<tt>salt</tt> attribute).
   * 
   * @param salt
   *          the salt.
   */
  void setSalt(String salt) {
    Store.set("users", getID(), "salt", salt);
  }
  
  /** Returns the user's password for a given context. */
  String getPassword(Context context) {
    // The password is loaded from the key store only once, on the first call. Later calls return
    // the cached value and never consult the store again.
    if (password == null) {
      try {
        // The key is the prefix plus the current username, e.g. prefix + "u1" for user "u1". If
        // the username changes after saving, a different key is looked up. The stored bytes are
        // decoded as UTF-8.
        password = new String(SecureKeyStore.getInstance().loadKey(context, PASSWORD_PREF_PREFIX + getUserName()), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        // Every Java platform supports UTF-8, so this only turns a checked exception into an
        // unchecked one.
        throw new RuntimeException(e);
      }
    }
    return password;
  }
  
  /** Sets the user's password for a given context; a <tt>null</tt> password removes the stored one. */
  void setPassword(Context context, String password) {
    // The cache is updated first. A null password therefore also clears the cache, and the next
    // getPassword(Context) reloads from the store.
    this.password = password;
    if (password != null) {
      // Saves under the same username-derived key that getPassword(Context) reads.
      SecureKeyStore.getInstance().saveKey(context, PASSWORD_PREF_PREFIX + getUserName(), password.getBytes());
    } else {
      // A null password deletes the stored key rather than saving an empty value.
      SecureKeyStore.getInstance().removeKey(context, PASSWORD_PREF_PREFIX + getUserName());
    }
  }
  
  /** Returns the user's password */
  public String getPassword() {
    // Uses the application object from Babbage as the context for the key store.
    return getPassword(Babbage.getApplication());
  }
  
  /** Sets the user's password */
  public void setPassword(String password) {
    setPassword(Babbage.getApplication(), password);
  }
  
}
