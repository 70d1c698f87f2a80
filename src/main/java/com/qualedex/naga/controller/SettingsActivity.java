/*
 * Shows the app's settings as preference headers loaded from an XML resource, with a close item in
 * the menu that finishes the screen.
 */
package com.qualedex.naga.controller;

import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.qualedex.naga.R;

import java.util.List;

public class SettingsActivity extends BasePreferenceActivity {
  @Override
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    loadHeadersFromResource(R.xml.settings_headers, target);
  }

  @Override
  protected boolean isValidFragment(String fragmentName) {
    // Only SettingsFragment may be opened from a header; any other fragment class name is refused.
    return SettingsFragment.class.getName().equals(fragmentName);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      // The close item ends the screen; every other item goes to the superclass.
      case R.id.settings_close_item:
        closeSettings();
        result = true;
        break;
      
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  private void closeSettings() {
    finish();
  }
}
