/*
 * Lets a user replace their stored PIN through a three-page pager: the old PIN, then the new PIN,
 * then the new PIN again. The user is looked up by the ID in the intent, and the page to start on
 * depends on whether the CredentialManager already holds a credential for that user name. Each PIN
 * field's entry callback moves the pager forward or shows an error. A match stores the new PIN and
 * closes the screen. The CredentialManager is created in onCreate and shut down in onDestroy, so
 * it is live for as long as the pages can call it.
 */
package com.qualedex.naga.controller;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.view.MDViewPager;
import com.qualedex.naga.view.PINView;

public class ResetPINActivity extends BaseActivity {
  /**
   * Carries the user ID as a long; onCreate reads it with -1 as the default when the extra is
   * absent.
   */
  public static final String INTENT_EXTRA_USER_ID = "naga.resetpinactivity.intent.extra.USER_ID"; // Long
  
  private MDViewPager viewPager;
  private PINView oldPinView;
  private PINView newPinView;
  private PINView confirmPinView;
  
  private User user;
  private CredentialManager pinStore;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    android.support.v7.app.ActionBar supportBar = getSupportActionBar();
    supportBar.setDisplayShowTitleEnabled(false);
    supportBar.setLogo(R.drawable.medidata_logo_white);

    // Set the activity's view
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.reset_pin_activity, null);
    setContentView(view);
    
    Intent intent = getIntent();
    // When the extra is missing, -1 is what is passed to the datastore lookup.
    long userId = intent.getLongExtra(INTENT_EXTRA_USER_ID, -1);
    user = AppController.getInstance().getDatastore().getUser(userId);
    
    viewPager = (MDViewPager)view.findViewById(R.id.reset_pin_pager);
    oldPinView = (PINView)view.findViewById(R.id.reset_pin_enter_old_pin_field);
    newPinView = (PINView)view.findViewById(R.id.reset_pin_enter_new_pin_field);
    confirmPinView = (PINView)view.findViewById(R.id.reset_pin_confirm_pin_field);
    
    View oldPinPage = findViewById(R.id.reset_pin_enter_old_pin_page);
    View newPinPage = findViewById(R.id.reset_pin_enter_new_pin_page);
    View confirmPinPage = findViewById(R.id.reset_pin_confirm_pin_page);
    ViewListPagerAdapter adapter = new ViewListPagerAdapter(oldPinPage, newPinPage, confirmPinPage);
    // The limit equals the page count (3), so no page is torn down while paging and the PIN fields
    // keep their content.
    viewPager.setOffscreenPageLimit(adapter.getCount());
    viewPager.setAdapter(adapter);
    
    oldPinView.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
      @Override
      public void onPINChanged(PINView view) { }
      
      @Override
      public void onPINEntered(PINView view) {
        handleOldPinEntered();
      }
    });
    
    newPinView.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
      @Override
      public void onPINChanged(PINView view) { }
      
      @Override
      public void onPINEntered(PINView view) {
        handleNewPinEntered();
      }
    });
    
    confirmPinView.setOnPINEnteredListener(new PINView.OnPINEnteredListener() {
      @Override
      public void onPINChanged(PINView view) { }
      
      @Override
      public void onPINEntered(PINView view) {
        confirmNewPin();
      }
    });
    
    // The store has to exist before hasCredential is called below and before any PIN callback can
    // fire.
    pinStore = new CredentialManager(this);
    
    // Users without a stored PIN start directly on the new PIN page
    boolean hasCredentials = pinStore.hasCredential(user.getUserName());
    // A user with a stored PIN starts on page 0 to prove it first; the false argument jumps
    // without a scroll animation.
    if(hasCredentials) {
      viewPager.setCurrentItem(0, false);
    } else {
      viewPager.setCurrentItem(1, false);
    }
    
    // The keyboard is asked to be visible on open, since every page is a PIN entry.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    
    if(RtlHelper.isRightToLeft()) {
      RtlHelper.flipHorizontally(viewPager);
      RtlHelper.flipHorizontally(oldPinPage);
      RtlHelper.flipHorizontally(newPinPage);
      RtlHelper.flipHorizontally(confirmPinPage);
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    pinStore.shutdown();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.reset_pin_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.reset_pin_close_item:
        closeScreen();
        result = true;
        break;
      
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  private void closeScreen() {
    finish();
  }
  
  private void handleOldPinEntered() {
    // A wrong PIN leaves the pager on page 0; a correct one scrolls to the new PIN page.
    boolean correct = pinStore.checkCredential(user.getUserName(), oldPinView.getPIN().toString());
    if(correct) {
      viewPager.setCurrentItem(1);
    } else {
      Resources r = getResources();
      DisplayMetrics metrics = r.getDisplayMetrics();
      
      // Converts 10 dp into pixels for the current screen; at a density of 2.0 this gives 20 px.
      float shakeAmplitude = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
      ShakeAnimation shake = new ShakeAnimation(shakeAmplitude);
      shake.setAnimationListener(new ShakeAnimation.AnimationEndListener() {
        @Override
        public void onAnimationEnd() {
          // The field is cleared only once the shake has ended, so the wrong digits stay visible
          // while it shakes.
          oldPinView.setPIN(null);
        }
      });
      oldPinView.startAnimation(shake);
    }
  }
  
  private void handleNewPinEntered() {
    // Page 2 is the confirmation page; the new PIN stays in its field until confirmNewPin reads
    // it.
    viewPager.setCurrentItem(2);
  }
  
  private void confirmNewPin() {
    String firstPin = newPinView.getPIN().toString();
    String secondPin = confirmPinView.getPIN().toString();
    
    if(firstPin.equals(secondPin)) {
      String userName = user.getUserName();
      // The user name is first registered with null and then with the new PIN, in that order.
      pinStore.registerCredential(userName, null);
      pinStore.registerCredential(userName, firstPin);
      Toast.makeText(this, R.string.reset_pin_pin_updated_message, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      // On a mismatch both fields are cleared and the user goes back to page 1. The old PIN is not
      // asked for again.
      newPinView.setPIN(null);
      confirmPinView.setPIN(null);
      viewPager.setCurrentItem(1);
      Toast.makeText(this, R.string.reset_pin_pins_not_matching_message, Toast.LENGTH_SHORT).show();
    }
  }
}
