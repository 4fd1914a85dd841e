/*
 * Shares one pod update to the user's Facebook wall as a photo post, in two stages: start asks a
 * server-side operation to generate a shareable image for the update, and only when that succeeds
 * does the inherited wall flow run. The completion listener set in the constructor stores the
 * returned result and calls showDialog. That call logs in to Facebook if needed, then calls
 * onAuthenticated, which reads the stored landing-page and image addresses. A failed generation
 * shows an error dialog and never reaches Facebook, and saved or restored state covers only the
 * share-image operation.
 */
package com.sylaza.beluga.facebook;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;

import com.sylaza.beluga.R;
import com.sylaza.beluga.auth.FacebookAuthorizeHelper;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.ShareImageParams;
import com.sylaza.beluga.server.ShareImageResult;
import com.facebook.android.Facebook;
import com.google.inject.Inject;

public class FacebookPublishPhotoToWallOperation extends FacebookWallOperation {

  private final Activity activity;
  private final DataCache dataCache;
  private final BelugaFlurry belugaFlurry;
  /**
   * Runs the server call that produces the shared image; its completion listener and progress
   * indicator are set once, in the constructor.
   */
  private final BelugaServiceOperation shareImageOperation;
  /**
   * Set only by a successful share-image call and read by onAuthenticated, so it must be non-null
   * before the wall flow begins; this holds because this class calls showDialog only after that
   * success.
   */
  private ShareImageResult shareImageResult;

  @Inject
  public FacebookPublishPhotoToWallOperation(
      final Activity activity,
      FacebookAuthorizeHelper facebookAuthorizeHelper,
      Facebook facebook,
      DataCache dataCache,
      BelugaFlurry belugaFlurry,
      final BelugaServiceOperation shareImageOperation) {
    super(activity, facebookAuthorizeHelper, facebook);

    this.activity = activity;
    this.dataCache = dataCache;
    this.belugaFlurry = belugaFlurry;
    this.shareImageOperation = shareImageOperation;

    shareImageOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult result) {
        // Both outcomes reset the operation before handling the result, so a later start call
        // begins from the reset state.
        shareImageOperation.reset();
        onShareImageOperationSucceeded((ShareImageResult)result.getResultDataParcelable());
      }

      @Override
      public void onFailed(ServiceException serviceException) {
        shareImageOperation.reset();
        onShareImageOperationFailed();
      }
    });
    shareImageOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(
        activity, "Generating shared image"));
  }

  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    // State is nested under a single key; onRestoreInstanceState expects exactly this Bundle
    // shape.
    bundle.putParcelable("shareImageOperation", shareImageOperation.onSaveInstanceState());
    return bundle;
  }

  public void onRestoreInstanceState(Parcelable parcelable) {
    // Anything other than the Bundle made by onSaveInstanceState fails this cast with
    // ClassCastException, and a null argument throws NullPointerException on the next line.
    Bundle bundle = (Bundle)parcelable;
    shareImageOperation.onRestoreInstanceState(bundle.getParcelable("shareImageOperation"));
  }

  @Override
  public void onActivityDestroyed() {
    shareImageOperation.onActivityDestroyed();
  }

  public void start(PodUpdate update) {
    // The server identifies the update by its pod id plus its creation time in microseconds.
    ShareImageParams params = ShareImageParams
        .newBuilder()
        .setPodId(update.getPodId())
        .setUpdateTimestamp(update.getCreationTimeMicroSeconds())
        .build();
    Bundle opParams = new Bundle();
    opParams.putParcelable("shareImageParams", params);
    // Returns before the image exists; the result arrives later through the listener set in the
    // constructor.
    shareImageOperation.start("share_image", opParams);
  }

  private void onShareImageOperationSucceeded(ShareImageResult result) {
    this.shareImageResult = result;
    showDialog();
  }

  private void onShareImageOperationFailed() {
    String failedToCreateShareImage = activity.getString(
        R.string.share_image_failed_to_generate_public_image);
    Dialogs.showErrorDialog(activity, failedToCreateShareImage);
  }

  @Override
  protected void onAuthenticated() {
    User meUser = dataCache.getMeUser();
    // The full name is the format argument for the post name resource below.
    String meName = meUser.getName().getFullName();

    Resources resources = activity.getResources();

    showWallDialog(
        resources.getString(R.string.facebook_photo_post_prompt),
        shareImageResult.getHrefLandingPage(),
        shareImageResult.getHrefImage(),
        resources.getString(R.string.facebook_photo_post_name, meName),
        resources.getString(R.string.facebook_photo_post_caption));
  }

  @Override
  protected void onCompleted() {
    belugaFlurry.reportSentFacebookImagePost();
  }
}
