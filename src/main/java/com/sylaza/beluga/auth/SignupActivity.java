/*
 * Collects signup details, checks them locally and submits a "sign_up" operation, finishing with
 * RESULT_OK on success. On create it wires the button and operation listener. It then pre-fills
 * the email from the first Google account and the phone from the device line number. Facebook
 * profile data, when passed as an extra, overrides the names and email. onSignupClicked checks the
 * fields in order and stops at the first problem with an error dialog and an analytics event;
 * doSignup then starts the operation only from its INIT state. The operation's state is saved and
 * restored with the instance state, and its listener is detached on destroy.
 */
package com.sylaza.beluga.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.AuthenticatingActivityHelper;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.annotations.AuthNotRequired;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.contacts.BelugaPhoneNumberUtils;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.FacebookLoginProfileInfo;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.SignupParams;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Signup activity. User is presented with a signup form and signs up on the server.
 * 
 * If Facebook profile info is passed as an extra, the signup form is pre-filled
 * with that profile data.
 */
@AuthNotRequired
public class SignupActivity extends BelugaActivity {
  
  @InjectView(R.id.signup_button) private Button signUpButton;
  @InjectView(R.id.signup_first_name) private TextView firstNameText;
  @InjectView(R.id.signup_last_name) private TextView lastNameText;
  @InjectView(R.id.signup_email) private TextView emailText;
  @InjectView(R.id.signup_phone) private TextView phoneNumberText;
  @InjectView(R.id.signup_password) private TextView passwordText;
  @InjectView(R.id.signup_agreement_text) private TextView signupAgreementText;
  
  @InjectView(R.id.signup_fb_additional_info_section) private View facebookAdditionalInfoSection;

  @Inject private AuthenticatingActivityHelper authenticatingActivityHelper;
  
  @Inject private BelugaServiceOperation signupOperation;
  
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private BelugaSessionLog belugaSessionLog;
  
  /**
   * Equal to RESULT_FIRST_USER, the first result code free for app use.
   */
  public static final int RESULT_NEED_MORE_INFO_AFTER_FACEBOOK_CONNECT = Activity.RESULT_FIRST_USER;
  
  /**
   * Null unless the launching intent carried Facebook profile data; it controls the extra section,
   * the pre-fill and the token sent with the signup.
   */
  private FacebookLoginProfileInfo facebookLoginProfileInfo;
  
  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    // The layout is set here, before onActivityCreate, so the injected views are available there.
    setContentView(R.layout.signup);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);
    
    this.authenticatingActivityHelper.onCreate();
    
    Intent intent = getIntent();
    this.facebookLoginProfileInfo = intent.getParcelableExtra("facebookLoginProfileInfo");
    
    this.signUpButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SignupActivity.this.onSignupClicked();
      }});
    
    // Parsing the string as HTML and setting LinkMovementMethod makes the links in the agreement
    // text tappable.
    CharSequence signupAgreementTextAsHtml = 
      Html.fromHtml(getResources().getString(R.string.signup_agreement));
    this.signupAgreementText.setText(signupAgreementTextAsHtml);
    this.signupAgreementText.setLinksClickable(true);
    this.signupAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
    
    // The operation is reset before either outcome is handled; doSignup only starts it from INIT,
    // so a failed signup can be submitted again.
    this.signupOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      public void onSucceeded(OperationResult operationResult) {
        SignupActivity.this.signupOperation.reset();
        SignupActivity.this.afterSignupSuccess();
      }
      public void onFailed(ServiceException exception) {
        SignupActivity.this.signupOperation.reset();
        SignupActivity.this.afterSignupError();
      }});
    
    this.signupOperation.setOperationProgressIndicator(
        new DialogBasedProgressIndicator(this, "Signing up..."));
    
    if (this.facebookLoginProfileInfo != null) {
      this.facebookAdditionalInfoSection.setVisibility(View.VISIBLE);
    } else {
      this.facebookAdditionalInfoSection.setVisibility(View.GONE);
    }
    
    String emailAddress = findEmailAddressOfUser();
    if (!StringUtil.isEmptyOrNull(emailAddress)) {
      this.emailText.setText(emailAddress);
    }
    
    // getLine1Number can return null or empty, in which case the field is left as is.
    String phoneNumber = findTelephoneNumberOfUser();
    if (!StringUtil.isEmptyOrNull(phoneNumber)) {
      // Formatted only for display here; the value is sanitized again when the form is submitted.
      String formattedNumber = BelugaPhoneNumberUtils.formatNumberForSignup(phoneNumber);
      this.phoneNumberText.setText(formattedNumber);
    }
    
    // Applied last, so the Facebook name and email replace anything filled in from the device
    // account above.
    if (this.facebookLoginProfileInfo != null) {
      this.firstNameText.setText(this.facebookLoginProfileInfo.getFirstName());
      this.lastNameText.setText(this.facebookLoginProfileInfo.getLastName());
      this.emailText.setText(this.facebookLoginProfileInfo.getEmailAddress());
    }
  }
  
  /**
   * Returns the first Google account name that is non-empty and contains "@", or null when no
   * account qualifies.
   */
  private String findEmailAddressOfUser() {
    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    String possibleEmail;
    
    for (Account account : accounts) {
      possibleEmail = account.name;

      // Only include valid emails.
      if (!StringUtil.isEmptyOrNull(possibleEmail) &&
          possibleEmail.contains("@")) {
        return possibleEmail;      
      }
    }
    return null;
  }
  
  private String findTelephoneNumberOfUser() {
    TelephonyManager tMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    String phoneNumber = tMgr.getLine1Number();
    return phoneNumber;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaching the listener keeps a later completion from calling afterSignupSuccess or
    // afterSignupError on this destroyed activity.
    this.signupOperation.setOnCompletedListener(null);
    this.signupOperation.onActivityDestroyed();
  }

  @Override 
  protected void onResume() {
    super.onResume();
    this.belugaFlurry.reportSignupScreen();
  }
  
  @Override 
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored under "signupOperation", the key onRestoreInstanceState reads back.
    outState.putParcelable("signupOperation", this.signupOperation.onSaveInstanceState());
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    this.signupOperation.onRestoreInstanceState(inState.getParcelable("signupOperation"));
  }

  /**
   * Fields are checked top to bottom and only the first problem is reported; for example, an empty
   * first name together with a bad email reports only "missing_first_name". A five-character
   * password such as "abc12" fails as "bad_password".
   */
  private void onSignupClicked() {    
    String firstName = this.firstNameText.getText().toString();
    if (firstName.length() <= 0) {
      reportSignupClickedFailed("missing_first_name");
      Dialogs.showErrorDialog(this, "Beluga", "First name is required.");
      return;
    }
    
    String lastName = this.lastNameText.getText().toString();
    if (lastName.length() <= 0) {
      reportSignupClickedFailed("missing_last_name");
      Dialogs.showErrorDialog(this, "Beluga", "Last name is required.");
      return;
    }
    
    String email = this.emailText.getText().toString();
    if (email.length() <= 0) {
      reportSignupClickedFailed("missing_email");
      Dialogs.showErrorDialog(this, "Beluga", "An email address is required.");
      return;
    } else if (!email.contains("@")) {
      reportSignupClickedFailed("bad_email");
      Dialogs.showErrorDialog(this, "Beluga", "A valid email address is required.");
      return;
    }
    
    String phone = this.phoneNumberText.getText().toString();
    if (phone.length() <= 0) {
      reportSignupClickedFailed("missing_phone");
      Dialogs.showErrorDialog(this, "Beluga", "A mobile phone number is required.");
      return;
    }
    // Returns null for a number it cannot use; the sanitized value, not the typed text, is what
    // goes into the signup params.
    phone = BelugaPhoneNumberUtils.sanitizeNumberForSignup(phone);
    if (phone == null) {
      reportSignupClickedFailed("bad_phone");
      Dialogs.showErrorDialog(
          this,
          "Beluga",
          "Please enter a valid mobile phone number. North American numbers must include an area code. " +
          "International numbers must begin with '+' and include the country code.");
      return;
    }
    
    String password = this.passwordText.getText().toString();
    if (password.length() <= 0) {
      reportSignupClickedFailed("missing_password");
      Dialogs.showErrorDialog(this, "Beluga", "A password is required.");
      return;
    } else if (password.length() < 6) {
      reportSignupClickedFailed("bad_password");
      Dialogs.showErrorDialog(this, "Beluga", "Password must be at least six characters long.");
      return;
    }
    
    this.belugaFlurry.reportSignupClicked();
    this.belugaSessionLog.reportEvent("SIGN_UP_CLICKED");
    
    // No Facebook token is sent for a plain signup.
    String fbatToken = this.facebookLoginProfileInfo != null ? 
        facebookLoginProfileInfo.getFbatToken() : null;
    
    BelugaCredentials credentials = new BelugaCredentials(email, password);
    SignupParams params = new SignupParams(credentials, firstName, lastName, phone, fbatToken);
    doSignup(params);
  }

  /**
   * Sends the same reason to Flurry and to the session log, where it is stored under key "r".
   */
  private void reportSignupClickedFailed(String reason) {
    this.belugaFlurry.reportSignupClickedFailed(reason);
    this.belugaSessionLog.reportEvent(
        "SIGN_UP_CLICK_FAILED",
        ImmutableMap.of("r", reason));
  }
  
  /**
   * Ignored unless the operation is in INIT, so repeated taps while a signup runs start nothing
   * extra.
   */
  private void doSignup(SignupParams params) {
    if (this.signupOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
      this.belugaFlurry.reportSignupAttempt();
      this.belugaSessionLog.reportEvent("SIGN_UP_ATTEMPT");
      Bundle b = new Bundle();
      b.putParcelable("signupParams", params);
      this.signupOperation.start("sign_up", b);        
    }
  }
  
  /**
   * RESULT_OK tells the caller that the account was created.
   */
  private void afterSignupSuccess() {           
    this.belugaFlurry.reportSignupSuccess();
    this.belugaSessionLog.reportEvent("SIGN_UP_SUCCESS");
    setResult(RESULT_OK);
    finish();
  }
  
  /**
   * The form stays open with its input, so the user can correct it and try again.
   */
  private void afterSignupError() {
    this.belugaFlurry.reportSignupFailed();
    this.belugaSessionLog.reportEvent("SIGN_UP_FAILED");
    Dialogs.showErrorDialog(this, "Beluga", "Signup failed.");
  }
}
