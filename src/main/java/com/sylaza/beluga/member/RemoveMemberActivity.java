/*
 * Shows a confirmation screen and, once the user accepts, removes another member from a pod. On
 * create it loads the pod and user named by the "podid" and "userid" extras from the data cache,
 * and finishes at once if either is missing. Otherwise it builds a confirm message that names the
 * user, then wires a completion listener and a progress dialog onto the service operation. OK
 * sends a "modify_pod" request listing that user's id for removal, but only while the operation is
 * in INIT. Success finishes the screen, and failure shows an error dialog that finishes it.
 */
package com.sylaza.beluga.member;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.ConfirmActionActivity;
import com.sylaza.beluga.common.ConfirmActionParams;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodParamsBuilder;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

public class RemoveMemberActivity extends ConfirmActionActivity {

  @Inject private DataCache dataCache;
  @Inject private PodDisplayLogic podDisplayLogic;
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private BelugaServiceOperation removeMemberOperation;

  private PodSummary podSummary;
  private User user;

  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    // get data from intent extras
    Intent intent = getIntent();
    String podId = intent.getStringExtra("podid");
    // Both extras must be present; a missing one yields a null lookup below, and the screen then
    // closes.
    String userId = intent.getStringExtra("userid");
    podSummary = dataCache.getPodSummaryById(podId);
    user = dataCache.getUserById(userId);

    if (podSummary == null || user == null) {
      finish();
    } else {
      ConfirmActionParams params = new ConfirmActionParams();
      params.setTitle(getString(R.string.pod_remove_member_confirm_heading));
      // The member's full name fills the placeholder in the confirmation message resource.
      params.setMessage(getString(R.string.pod_remove_member_confirm_msg, user.getName().getFullName()));
      params.setOkayButtonText(getString(R.string.pod_remove_member_confirm_ok_button));
      initContent(params);

      // Both callbacks reset the operation before reacting, because removeMember only starts a
      // request while the state reads INIT.
      removeMemberOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
        @Override
        public void onSucceeded(OperationResult result) {
          removeMemberOperation.reset();
          afterRemoveMemberSuccess(result);
        }

        @Override
        public void onFailed(ServiceException ex) {
          removeMemberOperation.reset();
          afterRemoveMemberFailure(ex);
        }
      });
      removeMemberOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(this, "Removing member..."));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Dropping the listener keeps a completion that arrives after destruction from calling finish
    // or showing a dialog here.
    removeMemberOperation.setOnCompletedListener(null);
    removeMemberOperation.onActivityDestroyed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read in onRestoreInstanceState, so a pending removal is carried
    // across recreation.
    outState.putParcelable("removeMemberOperation", removeMemberOperation.onSaveInstanceState());
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);

    removeMemberOperation.onRestoreInstanceState(inState.getParcelable("removeMemberOperation"));
  }

  @Override
  protected void onOkayClicked() {
    removeMember();
  }

  private void removeMember() {
    // Further OK taps while a request is pending are ignored, so only one removal is sent per
    // cycle.
    if (removeMemberOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
      // report removal of member from pod to flurry
      belugaFlurry.reportRemoveMember();

      // create params bundle
      ModifyPodParams params = new ModifyPodParamsBuilder()
          .setPodId(podSummary.getId())
          .setUserIdsToRemove(ImmutableSet.of(user.getId()))
          .build();
      Bundle bundle = new Bundle();
      // The operation receives the pod id and a one-element removal set under the
      // "modifyPodParams" key.
      bundle.putParcelable("modifyPodParams", params);

      // issue request
      removeMemberOperation.start("modify_pod", bundle);
    }
  }

  private void afterRemoveMemberSuccess(OperationResult result) {
    // finish this activity to get back to pod view
    finish();
  }

  private void afterRemoveMemberFailure(ServiceException ex) {
    // display error dialog, then finish this activity
    Resources res = getResources();
    final String title = res.getString(R.string.app_error_dialog_title);
    final String msg = res.getString(R.string.pod_view_remove_member_failure);
    // The failure text is fixed and does not use any detail from the exception.
    Dialogs.showErrorDialog(this, title, msg, new Dialogs.FinishActivityListener(this));
  }

}
