/*
 * Shows a confirmation screen and, once the user accepts, asks the service to delete one pod. On
 * create it looks up the pod named by the "podid" extra in the data cache and finishes at once if
 * it is missing. Otherwise it fills the confirm content and attaches a completion listener and a
 * progress dialog to the injected service operation. OK starts a "delete_pod" request only while
 * the operation is in INIT. Success finishes the screen, and failure shows an error dialog that
 * finishes it.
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
import com.sylaza.beluga.server.DeletePodParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

public class DeletePodActivity extends ConfirmActionActivity {

  @Inject private DataCache dataCache;
  @Inject private PodDisplayLogic podDisplayLogic;
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private BelugaServiceOperation deletePodOperation;

  private PodSummary podSummary;

  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    final String podId = getIntent().getStringExtra("podid");
    // A missing or unknown "podid" yields null here, and the branch below then closes the screen
    // without showing any content.
    podSummary = dataCache.getPodSummaryById(podId);

    if (podSummary == null) {
      finish();
    } else {
      ConfirmActionParams params = new ConfirmActionParams();
      params.setTitle(getString(R.string.pod_delete_confirm_title));
      params.setMessage(getString(R.string.pod_delete_confirm_msg));
      params.setOkayButtonText(getString(R.string.pod_delete_confirm_ok_button));
      initContent(params);

      // The listener resets the operation before reacting, because deletePod only issues a request
      // while the state reads INIT.
      deletePodOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
        @Override
        public void onSucceeded(OperationResult result) {
          deletePodOperation.reset();
          afterDeletePodSuccess(result);
        }

        @Override
        public void onFailed(ServiceException ex) {
          deletePodOperation.reset();
          afterDeletePodFailure(ex);
        }
      });
      deletePodOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(this, "Deleting pod..."));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Detaching the listener first means a request that completes after destruction no longer
    // calls back into this finished activity.
    deletePodOperation.setOnCompletedListener(null);
    deletePodOperation.onActivityDestroyed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read in onRestoreInstanceState, so an in-flight operation
    // survives recreation of the activity.
    outState.putParcelable("deletePodOperation", deletePodOperation.onSaveInstanceState());
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);

    deletePodOperation.onRestoreInstanceState(inState.getParcelable("deletePodOperation"));
  }

  @Override
  protected void onOkayClicked() {
    deletePod();
  }

  private void deletePod() {
    // Repeated OK taps while a request is pending fall through here, so only one delete is sent
    // per operation cycle.
    if (deletePodOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
      // report initiation of delete pod to flurry
      belugaFlurry.reportDeletePod();

      // create params bundle
      Bundle bundle = new Bundle();
      // The server request carries only the pod id; the key "deletePodParams" is what the
      // "delete_pod" operation receives in its bundle.
      bundle.putParcelable("deletePodParams",
          new DeletePodParams(podSummary.getId()));

      // issue request
      deletePodOperation.start("delete_pod", bundle);
    }
  }

  private void afterDeletePodSuccess(OperationResult result) {
    // finish this activity to get back to pod view
    finish();
  }

  private void afterDeletePodFailure(ServiceException ex) {
    // display error dialog, then finish this activity
    Resources res = getResources();
    String title = res.getString(R.string.app_error_dialog_title);
    String msg = res.getString(R.string.pod_view_delete_pod_failure);
    Dialogs.showErrorDialog(this, title, msg, new Dialogs.FinishActivityListener(this));
  }

}
