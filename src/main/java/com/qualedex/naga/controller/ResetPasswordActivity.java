/*
 * Runs a password reset as a sequence of steps decided by LoginFlow and shows each step as one
 * page of a pager. FlowListener receives the flow's step changes: it adds a page to StepAdapter
 * and scrolls to it, or scrolls back and removes the last page. StepAdapter creates a fragment for
 * each step, then keeps it so the same position returns the same fragment. Fragment callbacks go
 * through the listener fields to the flow, which moves on with nextStep or goBack. When the flow
 * hands over a credential, sign-in runs through UserController, and LoginResponseHandler advances
 * the flow on success. Pages, flow progress and the pending PIN are saved with the instance state
 * and restored after recreation.
 */
package com.qualedex.naga.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.AppController;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.security.LoginFlow;
import com.qualedex.naga.security.LoginFlow.LoginStep;
import com.qualedex.naga.security.SecurityPolicy;
import com.qualedex.naga.task.UserController;
import com.qualedex.naga.view.MDViewPager;

import java.util.ArrayList;
import java.util.List;

public class ResetPasswordActivity extends BaseActivity {
  /**
   * Holds a SecurityPolicy, read with getSerializableExtra and passed to the LoginFlow
   * constructor.
   */
  public static final String INTENT_EXTRA_FLAVOR = "naga.resetpasswordactivity.intent.extra.FLAVOR"; // SecurityPolicy
  public static final String INTENT_EXTRA_USER_ID = "naga.resetpasswordactivity.intent.extra.USER_ID"; // Long
  public static final String INTENT_EXTRA_EMAIL = "naga.resetpasswordactivity.intent.extra.EMAIL"; // String
  public static final String INTENT_EXTRA_PASSWORD = "naga.resetpasswordactivity.intent.extra.PASSWORD"; // String
  
  private MDViewPager viewPager;
  private StepAdapter stepAdapter;
  
  private LoginFlow flowController;
  /**
   * -1 when the intent has no user ID; passed to the PASSWORD and PIN step fragments.
   */
  private long userId;
  /**
   * Holds the PIN typed on the ENTER_PIN page until CONFIRM_PIN compares against it. It is saved
   * under the "newPassword" key.
   */
  private String newPin;
  
  /**
   * Registered with UserController in onCreate and removed in onDestroy. onSignIn also removes it,
   * and it is added again for each credential submission.
   */
  private LoginResponseHandler loginResponseHandler;
  private EmailFragment.EmailListener emailListener;
  private SecurityQuestionFragment.SecurityQuestionListener securityListener;
  private PasswordFragment.PasswordValidatedListener passwordListener;
  private VerifyPinFragment.PinVerifiedListener pinListener;
  private ResetPasswordFragment.PasswordResetListener resetListener;
  private OfferPinFragment.OfferPinListener offerPinListener;
  private PinFragment.PinListener enterPinListener;
  private ConfirmPinFragment.PinListener confirmPinListener;
  
  /**
   * Created anew for each credential submission and cancelled when the sign-in result arrives.
   */
  private ProgressDialog progressDialog;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    android.support.v7.app.ActionBar bar = getSupportActionBar();
    bar.setDisplayShowTitleEnabled(false);
    bar.setLogo(R.drawable.medidata_logo_white);
    
    loginResponseHandler = new LoginResponseHandler();
    UserController.getInstance().addObserver(loginResponseHandler);
    
    // Set the activity's view
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.reset_password_activity, null);
    setContentView(view);
    
    Intent intent = getIntent();
    userId = intent.getLongExtra(INTENT_EXTRA_USER_ID, -1);
    String email = intent.getStringExtra(INTENT_EXTRA_EMAIL);
    String password = intent.getStringExtra(INTENT_EXTRA_PASSWORD);
    SecurityPolicy securityPolicy = (SecurityPolicy) intent.getSerializableExtra(INTENT_EXTRA_FLAVOR);
    // The saved user name and password win over the intent extras, so the new LoginFlow starts
    // from the values it held before recreation.
    if(savedInstanceState != null) {
      // A recreated screen goes on with the user and password the flow held; its steps are put
      // back in onRestoreInstanceState.
      email = savedInstanceState.getString("username");
      password = savedInstanceState.getString("password");
    }
    
    flowController = new LoginFlow(this, email, password, securityPolicy);
    flowController.setListener(new FlowListener());
    
    // The listeners are built before the adapter is set, because getItem attaches them to every
    // fragment it creates.
    emailListener = new EmailFragment.EmailListener() {
      @Override
      public void onEmailSubmitted(String email) {
        submitEmail(email);
      }
      
      @Override
      public boolean isServerCheckRequired(String email) {
        // Whether the email page must check with the server is decided by whether the flow can
        // reset a password for that address.
        return flowController.canResetPassword(email);
      }
    };

    securityListener = new SecurityQuestionFragment.SecurityQuestionListener() {
      @Override
      public void onBadAnswer() {
        flowController.recordFailedAttempt();
      }
      
      @Override
      public void onAnswerChecked(boolean dismiss) {
        handleSecurityResult(dismiss);
      }
    };
    
    passwordListener = new PasswordFragment.PasswordValidatedListener() {
      @Override
      public void onValidated() {
        advanceAfterPasswordEntry();
      }
    };
    
    pinListener = new VerifyPinFragment.PinVerifiedListener() {
      @Override
      public void onVerified() {
        advanceAfterPinEntry();
      }
    };
    
    resetListener = new ResetPasswordFragment.PasswordResetListener() {
      @Override
      public void onPasswordReset(String newPassword) {
        handleNewPassword(newPassword);
      }
    };
    
    offerPinListener = new OfferPinFragment.OfferPinListener() {
      @Override
      public void onChoice(boolean wantsPin) {
        applyOption(wantsPin);
      }
    };
    
    enterPinListener = new PinFragment.PinListener() {
      @Override
      public void onPinEntered(String pin) {
        storeNewPin(pin);
      }
    };
    
    confirmPinListener = new ConfirmPinFragment.PinListener() {
      @Override
      public void onPinSubmitted(String pin) {
        confirmPin(pin);
      }
    };
    
    viewPager = (MDViewPager)view.findViewById(R.id.reset_password_pager);
    // The adapter starts with no steps; pages appear only as FlowListener.onStepChanged pushes
    // them.
    viewPager.setAdapter(stepAdapter = new StepAdapter());

    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        LoginStep current = stepAdapter.stepAt(position);
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        switch(current) {
          case OFFER_PIN:
            // Ensure the keyboard is closed on this page
            inputManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
            break;
          
          // On the PIN entry page the field is focused before the keyboard is shown, so typing
          // goes straight into it.
          case ENTER_PIN:
            PinFragment enterPinFragment = stepAdapter.getEnterPinFragment();
            enterPinFragment.getCurrentField().requestFocus();
            inputManager.showSoftInput(stepAdapter.getEnterPinFragment().getCurrentField(), 0);
            break;
        }
        
        // Rebuilds the menu so onPrepareOptionsMenu can apply the item visibility for the newly
        // selected step.
        invalidateOptionsMenu();
      }
    });
    
    // The flow is started before its timeout, and onTimedOut closes the screen when that timeout
    // fires.
    flowController.beginFlow();
    flowController.startTimeout();
    
    // In a right-to-left layout the pager is mirrored.
    if(RtlHelper.isRightToLeft())
      RtlHelper.flipHorizontally(viewPager);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaches from the shared UserController so no sign-in result reaches this finished screen,
    // then stops the flow.
    UserController.getInstance().removeObserver(loginResponseHandler);
    flowController.shutdown();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.reset_password_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    int position = viewPager.getCurrentItem();
    LoginStep step = stepAdapter.stepAt(position);
    // Help is hidden on the verification steps. Help and close are both hidden on the three PIN
    // setup steps. Any other step keeps both items visible.
    switch(step) {
      case SECURITY_QUESTION:
      case PASSWORD:
      case PIN:
        menu.findItem(R.id.reset_password_help_item).setVisible(false);
        break;
      
      case OFFER_PIN:
      case ENTER_PIN:
      case CONFIRM_PIN:
        menu.findItem(R.id.reset_password_help_item).setVisible(false);
        menu.findItem(R.id.reset_password_close_item).setVisible(false);
        break;
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.reset_password_help_item:
        openHelp();
        result = true;
        break;
      
      case R.id.reset_password_close_item:
        closeScreen();
        result = true;
        break;
      
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // Store the step ordinals in the bundle
    int steps[] = new int[stepAdapter.steps.size()];
    for(int i = 0 ; i < steps.length ; i++) {
      steps[i] = stepAdapter.steps.get(i).ordinal();
    }
    
    outState.putIntArray("adapterSteps", steps);
    outState.putString("newPassword", newPin);
    // The flow's progress is saved too, so that its next step is the one after the page shown.
    outState.putIntArray("pendingSteps", ordinals(flowController.getPendingSteps()));
    outState.putIntArray("completedSteps", ordinals(flowController.getCompletedSteps()));
    outState.putString("username", flowController.getUsername());
    outState.putString("password", flowController.getPassword());
    outState.putBoolean("requiresOnlineCheck", flowController.getRequiresOnlineCheck());
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Update the values from the fragments (register the listeners at the same time)
    List<android.support.v4.app.Fragment> currentFragments = new ArrayList<android.support.v4.app.Fragment>();
    // Fragments recreated by the fragment manager have no listeners, so each known type gets its
    // listener again. A null entry fails every instanceof test and is skipped.
    for(android.support.v4.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
      if(fragment instanceof EmailFragment) {
        ((EmailFragment)fragment).setListener(emailListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof SecurityQuestionFragment) {
        ((SecurityQuestionFragment)fragment).setListener(securityListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof PasswordFragment) {
        ((PasswordFragment)fragment).setListener(passwordListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof VerifyPinFragment) {
        ((VerifyPinFragment)fragment).setListener(pinListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof ResetPasswordFragment) {
        ((ResetPasswordFragment)fragment).setListener(resetListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof OfferPinFragment) {
        ((OfferPinFragment)fragment).setListener(offerPinListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof PinFragment) {
        ((PinFragment)fragment).setListener(enterPinListener);
        currentFragments.add(fragment);
      } else if(fragment instanceof ConfirmPinFragment) {
        ((ConfirmPinFragment)fragment).setListener(confirmPinListener);
        currentFragments.add(fragment);
      }
    }
    
    // Replaces the adapter's cache with the recreated fragments, so getItem returns them instead
    // of creating duplicates. The cache order follows the manager's list.
    stepAdapter.fragments.clear();
    stepAdapter.fragments.addAll(currentFragments);
    
    // Recreate the steps from the saved state
    stepAdapter.steps.clear();
    int steps[] = savedInstanceState.getIntArray("adapterSteps");
    LoginStep allSteps[] = LoginStep.values();
    // Each saved ordinal is turned back into its LoginStep, rebuilding the page list in its saved
    // order.
    for(int i : steps) {
      stepAdapter.steps.add(allSteps[i]);
    }
    
    stepAdapter.notifyDataSetChanged();
    newPin = savedInstanceState.getString("newPassword");
    // The steps that beginFlow() chose in onCreate give way to the saved ones.
    restoreSteps(flowController.getPendingSteps(), savedInstanceState.getIntArray("pendingSteps"));
    restoreSteps(flowController.getCompletedSteps(), savedInstanceState.getIntArray("completedSteps"));
    flowController.setRequiresOnlineCheck(savedInstanceState.getBoolean("requiresOnlineCheck"));
    
    // The superclass restore runs only after the adapter holds its steps and fragments again.
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /** The ordinals of the steps, for the saved state. */
  private static int[] ordinals(List<LoginStep> steps) {
    // One entry per step, in list order; for example, a list of two steps gives an array of their
    // two ordinals.
    int ordinals[] = new int[steps.size()];
    for(int i = 0 ; i < ordinals.length ; i++) {
      ordinals[i] = steps.get(i).ordinal();
    }
    return ordinals;
  }
  
  /** Replaces the steps with those of the saved ordinals. */
  private static void restoreSteps(List<LoginStep> steps, int ordinals[]) {
    // The given list is cleared and refilled in place, in the order of the saved ordinals.
    steps.clear();
    for(int i : ordinals) {
      steps.add(LoginStep.values()[i]);
    }
  }
  
  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    
    // Every touch or key press on this screen is reported to the flow.
    flowController.markActivity();
  }
  
  @Override
  public void onBackPressed() {
    int position = viewPager.getCurrentItem();
    LoginStep step = stepAdapter.stepAt(position);
    // Back is swallowed on the three PIN setup steps; on any other step it behaves as usual.
    switch(step) {
      case OFFER_PIN:
      case ENTER_PIN:
      case CONFIRM_PIN:
        // do nothing
        break;
      
      default:
        super.onBackPressed();
    }
  }
  
  @Override
  protected boolean isLoginOptional() {
    return true;
  }
  
  private void submitEmail(String email) {
    flowController.setUsername(email);
    flowController.nextStep();
  }
  
  private void handleSecurityResult(boolean dismiss) {
    // A true dismiss ends the screen; otherwise the flow moves to its next step.
    if(dismiss) {
      finish();
    } else {
      flowController.nextStep();
    }
  }
  
  private void advanceAfterPasswordEntry() {
    // The stored password is loaded into the flow before it advances, in the same way as
    // advanceAfterPinEntry.
    flowController.loadStoredPassword();
    flowController.nextStep();
  }
  
  private void advanceAfterPinEntry() {
    flowController.loadStoredPassword();
    flowController.nextStep();
  }

  private void handleNewPassword(String newPassword) {
    // When an online check is required, the new password goes to submitCredential. Otherwise the
    // flow advances at once.
    if(flowController.getRequiresOnlineCheck()) {
      flowController.submitCredential(newPassword);
    } else {
      flowController.nextStep();
    }
  }
  
  private void applyOption(boolean wantsPin) {
    flowController.setPinChoice(wantsPin);
    flowController.nextStep();
  }
  
  private void storeNewPin(String pin) {
    newPin = pin;
    flowController.nextStep();
  }
  
  private void confirmPin(String confirm) {
    // newPin holds the PIN from the entry step. On a mismatch the message is shown on that
    // entry page and the flow is asked to go back one step.
    if (newPin.equals(confirm)) {
      flowController.storePin(confirm);
      flowController.nextStep();
    } else {
      // The message is shown on the entry page because goBack makes that page current again.
      PinFragment enterPinFragment = stepAdapter.getEnterPinFragment();
      enterPinFragment.showMessage(getString(R.string.reset_password_pins_not_matching_message));
      flowController.goBack();
    }
  }
  
  private void closeScreen() {
    finish();
  }
  
  private void openHelp() {
    int position = viewPager.getCurrentItem();
    // Help is opened for the class of the fragment on the current page, so each step gets its own
    // help.
    android.support.v4.app.Fragment fragment = stepAdapter.getItem(position);
    AppController.getInstance().startHelp(this, fragment.getClass(), null);
  }
  
  private class FlowListener implements LoginFlow.LoginFlowListener {
    @Override
    public void onStepChanged(LoginStep step) {
      // The step is pushed first so that the page exists before the pager scrolls one position
      // forward onto it.
      stepAdapter.pushStep(step);
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
    
    @Override
    public void onMovedBack() {
      // The pager moves back before the last step is removed, so the current item never points
      // past the end of the adapter.
      viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
      stepAdapter.popStep();
    }
    
    @Override
    public void onMaxAttemptsReached() {
      finish();
    }
    
    @Override
    public void onTimedOut() {
      finish();
    }

    @Override
    public void onFlowComplete() {
      finish();
    }
    
    @Override
    public void onCredentialSubmitted(String username, String password) {
      // The dialog cannot be dismissed by the user; only the sign-in result in onSignIn cancels
      // it.
      progressDialog = new ProgressDialog(ResetPasswordActivity.this, 0);
      progressDialog.setMessage(getString(R.string.reset_password_login_progress_message));
      progressDialog.setCancelable(false);
      progressDialog.show();
      
      UserController controller = UserController.getInstance();
      // The handler is added again here because onSignIn removes it after every result.
      controller.addObserver(loginResponseHandler);
      controller.signIn(username, password);
    }
  }
  
  private class StepAdapter extends FragmentPagerAdapter {
    /**
     * The two lists run in parallel by position: steps says what each page is, and fragments
     * caches the page already built.
     */
    private List<LoginFlow.LoginStep> steps = new ArrayList<LoginFlow.LoginStep>();
    private List<android.support.v4.app.Fragment> fragments = new ArrayList<android.support.v4.app.Fragment>();
    
    public StepAdapter() {
      super(ResetPasswordActivity.this.getSupportFragmentManager());
    }
    
    public void pushStep(LoginStep step) {
      steps.add(step);
      notifyDataSetChanged();
    }
    
    public void popStep() {
      // The list must not be empty; popping from an empty list throws IndexOutOfBoundsException.
      steps.remove(steps.size() - 1);
      notifyDataSetChanged();
    }
    
    public LoginFlow.LoginStep stepAt(int position) {
      return steps.get(position);
    }

    @Override
    public int getCount() {
      return steps.size();
    }
    
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
      android.support.v4.app.Fragment fragment = null;
      
      // A cached fragment is reused. Otherwise a new one is built and appended, so it lands at
      // index position only when position equals the cache size.
      if(position < fragments.size()) {
        fragment = fragments.get(position);
      } else {
        switch (steps.get(position)) {
          case EMAIL: {
            EmailFragment emailFragment = new EmailFragment();
            fragment = emailFragment;
            Bundle args = new Bundle();
            args.putString("email", flowController.getUsername());
            emailFragment.setArguments(args);
            emailFragment.setListener(emailListener);
            break;
          }
  
          case SECURITY_QUESTION: {
            SecurityQuestionFragment securityFragment = new SecurityQuestionFragment();
            fragment = securityFragment;
            Bundle args = new Bundle();
            args.putString("email", flowController.getUsername());
            securityFragment.setArguments(args);
            securityFragment.setListener(securityListener);
            break;
          }
          
          case PASSWORD: {
            PasswordFragment passwordFragment = new PasswordFragment();
            fragment = passwordFragment;
            Bundle args = new Bundle();
            args.putLong("userID", userId);
            passwordFragment.setArguments(args);
            passwordFragment.setListener(passwordListener);
            break;
          }
          
          case PIN: {
            VerifyPinFragment pinFragment = new VerifyPinFragment();
            fragment = pinFragment;
            Bundle args = new Bundle();
            args.putLong("userID", userId);
            pinFragment.setArguments(args);
            pinFragment.setListener(pinListener);
            break;
          }
          
          case RESET_PASSWORD: {
            ResetPasswordFragment resetFragment = new ResetPasswordFragment();
            fragment = resetFragment;
            Bundle args = new Bundle();
            args.putString("email", flowController.getUsername());
            args.putString("password", flowController.getPassword());
            resetFragment.setArguments(args);
            resetFragment.setListener(resetListener);
            break;
          }
          
          case OFFER_PIN: {
            OfferPinFragment offerPinFragment = new OfferPinFragment();
            fragment = offerPinFragment;
            Bundle args = new Bundle();
            // The three PIN setup pages get the same extra top padding of 70 and a full-height
            // background.
            args.putInt("topExtraPadding", 70);
            args.putBoolean("fullHeightBackground", true);
            offerPinFragment.setArguments(args);
            offerPinFragment.setListener(offerPinListener);
            break;
          }
          
          case ENTER_PIN: {
            PinFragment enterPinFragment = new PinFragment();
            fragment = enterPinFragment;
            Bundle args = new Bundle();
            args.putInt("topExtraPadding", 70);
            args.putBoolean("fullHeightBackground", true);
            enterPinFragment.setArguments(args);
            enterPinFragment.setListener(enterPinListener);
            break;
          }
          
          case CONFIRM_PIN: {
            ConfirmPinFragment confirmPinFragment = new ConfirmPinFragment();
            fragment = confirmPinFragment;
            Bundle args = new Bundle();
            args.putInt("topExtraPadding", 70);
            args.putBoolean("fullHeightBackground", true);
            confirmPinFragment.setArguments(args);
            confirmPinFragment.setListener(confirmPinListener);
            break;
          }
        }
        
        // A step without a case here leaves fragment null: nothing is cached and null is returned.
        if(fragment != null)
          fragments.add(fragment);
      }
      
      return fragment;
    }
    
    public PinFragment getEnterPinFragment() {
      PinFragment fragment = null;
      
      // If the flow has not yet produced an ENTER_PIN step, indexOf gives -1 and the method
      // returns null.
      int idx = steps.indexOf(LoginStep.ENTER_PIN);
      if(idx != -1) {
        fragment = (PinFragment)getItem(idx);
      }
      
      return fragment;
    }
  }
  
  private class LoginResponseHandler extends UserController.UserObserver {
    @Override
    public void onSignIn(long userId, ApiException exception) {
      // Every result detaches the handler, so one submission is answered at most once.
      UserController.getInstance().removeObserver(loginResponseHandler);
      if(progressDialog != null)
        progressDialog.cancel();
      
      if(exception != null) {
        int message;
        // An offline error gets the connectivity message and any other error the service message.
        // In both cases the flow stays on the current step.
        if(exception.getErrorType() == ApiException.ErrorType.OFFLINE) {
          message = R.string.reset_password_connectivity_message;
        } else {
          message = R.string.reset_password_service_unavailable_message;
        }
        
        DialogUtils.showDialog(ResetPasswordActivity.this, null, getString(message),
                                  getString(R.string.ok_button), null);
      } else {
        flowController.nextStep();
      }
    }
  }
}
