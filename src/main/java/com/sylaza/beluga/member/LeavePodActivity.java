/*
 * Shows a confirmation screen and, once the user accepts, removes the signed-in user from one pod.
 * On create it loads the pod from the "podid" extra and the current user from the data cache, and
 * finishes at once if either is missing. Otherwise it fills the confirm content and wires a
 * completion listener and a progress dialog onto the service operation. OK sends a "modify_pod"
 * request that lists the current user's id for removal, but only while the operation is in INIT.
 * Success finishes the screen, and failure shows an error dialog that finishes it.
 */
package com.sylaza.beluga.member;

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

public class LeavePodActivity extends ConfirmActionActivity {

  @Inject private DataCache dataCache;
  @Inject private PodDisplayLogic podDisplayLogic;
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private BelugaServiceOperation leavePodOperation;

  private PodSummary podSummary;
  private User user;

  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    final String podId = getIntent().getStringExtra("podid");
    podSummary = dataCache.getPodSummaryById(podId);
    // The current user is the one removed, so its id is what leavePod puts in the removal set.
    user = dataCache.getMeUser();

    // Either lookup failing closes the screen before any content or listener is set up.
    if (podSummary == null || user == null) {
      finish();
    } else {
      ConfirmActionParams params = new ConfirmActionParams();
      params.setTitle(getString(R.string.pod_leave_confirm_title));
      params.setMessage(getString(R.string.pod_leave_confirm_msg));
      params.setOkayButtonText(getString(R.string.pod_leave_confirm_ok_button));
      initContent(params);

      // Each callback resets the operation first, because leavePod only starts a request while the
      // state reads INIT.
      leavePodOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
        @Override
        public void onSucceeded(OperationResult result) {
          leavePodOperation.reset();
          afterLeavePodSuccess(result);
        }

        @Override
        public void onFailed(ServiceException ex) {
          leavePodOperation.reset();
          afterLeavePodFailure(ex);
        }
      });
      leavePodOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(this, "Leaving pod..."));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Clearing the listener keeps a late completion from calling finish or showing a dialog on a
    // destroyed activity.
    leavePodOperation.setOnCompletedListener(null);
    leavePodOperation.onActivityDestroyed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // This key must match the one read back in onRestoreInstanceState.
    outState.putParcelable("leavePodOperation", leavePodOperation.onSaveInstanceState());
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);

    leavePodOperation.onRestoreInstanceState(inState.getParcelable("leavePodOperation"));
  }

  @Override
  protected void onOkayClicked() {
    leavePod();
  }

  private void leavePod() {
    // Extra OK taps during a pending request do nothing, so at most one leave request is sent per
    // cycle.
    if (leavePodOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
      // report leave pod to flurry
      belugaFlurry.reportLeavePod();

      // create params bundle
      ModifyPodParams params = new ModifyPodParamsBuilder()
          .setPodId(podSummary.getId())
          .setUserIdsToRemove(ImmutableSet.of(user.getId()))
          .build();
      // Leaving uses the same "modify_pod" request and parameter key as removing a member; only
      // the id in the removal set differs.
      Bundle bundle = new Bundle();
      bundle.putParcelable("modifyPodParams", params);

      // issue request
      leavePodOperation.start("modify_pod", bundle);
    }
  }

  private void afterLeavePodSuccess(OperationResult result) {
    // finish this activity to get back to pod view/all pods
    finish();
  }

  private void afterLeavePodFailure(ServiceException ex) {
    // display error dialog, then finish this activity
    Resources res = getResources();
    final String title = res.getString(R.string.app_error_dialog_title);
    final String msg = res.getString(R.string.pod_view_leave_pod_failure);
    Dialogs.showErrorDialog(this, title, msg, new Dialogs.FinishActivityListener(this));
  }

}
