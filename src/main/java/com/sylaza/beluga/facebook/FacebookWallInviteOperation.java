/*
 * Posts an invitation to the current user's Facebook wall. Start goes straight to the inherited
 * login check, and onAuthenticated fills the feed dialog with a link carrying the user's id, a
 * fixed logo image, and text resources formatted with the user's full name. A completed post is
 * reported to analytics.
 */
package com.sylaza.beluga.facebook;

import android.app.Activity;
import android.content.res.Resources;

import com.sylaza.beluga.R;
import com.sylaza.beluga.auth.FacebookAuthorizeHelper;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.pods.User;
import com.facebook.android.Facebook;
import com.google.inject.Inject;

public class FacebookWallInviteOperation extends FacebookWallOperation {

  private final Activity activity;
  private final DataCache dataCache;
  private final BelugaFlurry belugaFlurry;

  @Inject
  public FacebookWallInviteOperation(
      Activity activity, 
      FacebookAuthorizeHelper facebookAuthorizeHelper, 
      Facebook facebook, 
      DataCache dataCache,
      BelugaFlurry belugaFlurry) {
    super(activity, facebookAuthorizeHelper, facebook);
    this.activity = activity;
    this.dataCache = dataCache;
    this.belugaFlurry = belugaFlurry;
  }

  public void start() {
    showDialog();
  }

  @Override
  protected void onAuthenticated() {
    User meUser = dataCache.getMeUser();
    String meName = meUser.getName().getFullName();

    Resources resources = activity.getResources();
    
    // The link ends with the current user's id, so each user's invite points to a page of its own.
    showWallDialog(
        resources.getString(R.string.facebook_invite_prompt),
        "http://www.social-app.example/f/" + meUser.getId(),
        "http://www.social-app.example/static/img/logo/logo_i2x.png",
        resources.getString(R.string.facebook_invite_name, meName),
        resources.getString(R.string.facebook_invite_caption));
  }
  

  @Override
  protected void onCompleted() {
    belugaFlurry.reportSentFacebookInvite();
  }
}
