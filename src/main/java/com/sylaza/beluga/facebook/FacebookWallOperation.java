/*
 * Shared flow for posting to the Facebook wall from an activity. showDialog uses stored
 * credentials, or first runs a login dialog, and then calls the subclass's onAuthenticated, which
 * builds its post and calls showWallDialog to open the SDK feed dialog. A completed post triggers
 * onCompleted; login or publish errors show an error dialog, and a cancel at either step ends the
 * flow silently. setRequestCodeRange must run before showDialog, and the login result comes back
 * through onActivityResult.
 */
package com.sylaza.beluga.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.activity.ComposableViewOperation;
import com.sylaza.beluga.auth.FacebookAuthorizeHelper;
import com.sylaza.beluga.auth.FacebookCredentials;
import com.sylaza.beluga.common.Dialogs;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.inject.Inject;

/**
 * Base class for operations that update the fb user wall.
 */
public abstract class FacebookWallOperation
    implements ComposableViewOperation {

  private final Activity activity;
  private final FacebookAuthorizeHelper facebookAuthorizeHelper;
  private final Facebook facebook;
  /**
   * Stays 0 until setRequestCodeRange is called; both the login dialog and onActivityResult rely
   * on it.
   */
  private int facebookRequestCode;

  @Inject
  public FacebookWallOperation(
      Activity activity,
      FacebookAuthorizeHelper facebookAuthorizeHelper,
      Facebook facebook) {
    this.activity = activity;
    this.facebookAuthorizeHelper = facebookAuthorizeHelper;
    this.facebook = facebook;
  }

  @Override
  public int getRequestCodesRequired() {
    return 1;
  }

  @Override
  public void setRequestCodeRange(int startRequestCode, int count) {
    // Only the first code is kept because getRequestCodesRequired asks for one; for a range
    // starting at 100 with any count, this operation uses 100.
    this.facebookRequestCode = startRequestCode;
  }

  protected void showDialog() {
    FacebookCredentials cred = facebookAuthorizeHelper.getCredentialsAfterSuccess();
    // With stored credentials the login dialog is skipped and onAuthenticated runs at once, on the
    // caller's thread.
    if (cred != null) {
      onAuthenticated();

    } else {
      // Need to authenticate first.
      facebookAuthorizeHelper.showDialog(facebookRequestCode, new Facebook.DialogListener() {
        @Override
        public void onComplete(Bundle bundle) {
          onAuthenticated();
        }

        @Override
        public void onFacebookError(FacebookError facebookError) {
          Dialogs.showErrorDialog(activity, "Beluga", "Failed to login to facebook.");
        }

        @Override
        public void onError(DialogError dialogError) {
          Dialogs.showErrorDialog(activity, "Beluga", "Failed to login to facebook.");
        }

        @Override
        public void onCancel() {
        }
      });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results carrying any other request code are ignored here.
    if (requestCode == facebookRequestCode) {
      facebookAuthorizeHelper.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onActivityDestroyed() {

  }

  /**
   * Invoked when facebook login is complete.
   */
  protected abstract void onAuthenticated();

  /**
   * Invoked when the wall post is complete.
   */
  protected void onCompleted() {
  }

  protected void showWallDialog(
      String promptString, String linkHref, String linkImgHref, String nameToDisplay,
      String description) {
    Bundle params = new Bundle();
    // Null arguments are left out of the bundle rather than sent as keys, so a subclass can omit
    // any of the five feed fields.
    if (promptString != null) {
      params.putString("user_message_prompt", promptString);
    }
    if (linkHref != null) {
      params.putString("link", linkHref);
    }
    if (linkImgHref != null) {
      params.putString("picture", linkImgHref);
    }
    if (nameToDisplay != null) {
      params.putString("name", nameToDisplay);
    }
    if (description != null) {
      params.putString("caption", description);
    }

    facebook.dialog(activity, "feed", params, new Facebook.DialogListener() {
      @Override
      public void onComplete(Bundle bundle) {
        onCompleted();
      }

      @Override
      public void onFacebookError(FacebookError facebookError) {
        Dialogs.showErrorDialog(activity, "Beluga", "Failed to publish to facebook.");
      }

      @Override
      public void onError(DialogError dialogError) {
        Dialogs.showErrorDialog(activity, "Beluga", "Failed to publish to facebook.");
      }

      @Override
      public void onCancel() {
      }
    });
  }
}
