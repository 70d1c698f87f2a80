package com.qualedex.babbage.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to provide access to JSON demo data for usage by clients depending on demo data.
 */
class DemoDataSource {
  /** The externally-assigned context that can be used to access assets */
  private Context context;
  
  /**
   * Assigns the 'context' property to the provided one, allowing this data source to load assets.
   * 
   * @param context
   *          the context to assign.
   */
  public void setContext(Context context) {
    // Must be set before any read. readAsset dereferences it, and a null context throws
    // NullPointerException, which is not caught there.
    this.context = context;
  }
  
  /** Caches the in-memory storage of accounts */
  private List<JSONObject> accounts;
  
  /**
   * Locates an account by the username.
   * 
   * @param username
   *          the username to locate.
   * @return the account specified by the username, or <tt>null</tt> if the account is not a valid
   *         demo account.
   */
  public JSONObject findAccount(String username) {
    // Accounts are read once and cached, even when the load returns an empty list. Later lookups
    // never retry the asset.
    if (this.accounts == null)
      this.accounts = loadAccounts();
    
    for (JSONObject account : this.accounts) {
      // Names match exactly and case-sensitively, and the first match wins among duplicates. A
      // null username never matches.
      if (account.optString("name").equals(username))
        return account;
    }
    
    return null;
  }
  
  /**
   * Loads a canned response stored in the assets.
   * 
   * @param package_
   *          the package (user action) to associate with the request response.
   * @param id
   *          the ID of the response, stored in the assets bundled with the APK.
   * @return the content of the response file, or an empty string if the response was missing.
   */
  @SuppressWarnings("nls")
  public String loadRequest(String package_, String id) {
    // For example, ("loadFormsForSubject", "forms_x1") reads
    // "requests/loadFormsForSubject/forms_x1.json".
    return readAsset("requests/" + package_ + "/" + id + ".json");
  }
  
  /** Loads the demo accounts from the <tt>demo_accounts.json</tt> asset */
  List<JSONObject> loadAccounts() {
    List<JSONObject> accounts = new ArrayList<JSONObject>();
    
    try {
      // A missing asset reads as "", which the JSONArray constructor rejects, so the result is an
      // empty list.
      JSONArray fromStorage = new JSONArray(readAsset("demo_accounts.json"));
      // If an element is not an object, the loop stops there and the accounts read before it are
      // kept.
      for (int i = 0; i < fromStorage.length(); i++)
        accounts.add(fromStorage.getJSONObject(i));
    } catch (JSONException e) {
      // malformed or missing data: keep the accounts read so far
    }
    
    return accounts;
  }
  
  /** Reads an asset and returns it as a string, or an empty string on error */
  @SuppressWarnings("nls")
  private String readAsset(String path) {
    BufferedReader in = null;
    try {
      StringBuilder buf = new StringBuilder();
      in = new BufferedReader(new InputStreamReader(this.context.getAssets().open(path)));
      char[] buffer = new char[128];
      int read;
      // Reads in 128-char chunks until end of stream.
      while ((read = in.read(buffer)) != -1) {
        buf.append(buffer, 0, read);
      }
      return buf.toString();
    } catch (IOException e) {
      // Any I/O error, including a missing asset, becomes "" for the caller.
      return "";
    } finally {
      // The reader is closed on every path, and any error while closing is ignored.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }
}
