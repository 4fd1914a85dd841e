/*
 * Handles an incoming share intent by showing the pod chooser dialog and then forwarding the
 * shared text and stream URI to whatever the user picked. The dialog's listener calls back into
 * onDialogFinished, which builds one of three intents (create a new pod, open the pod list on
 * cancel, or open one pod), attaches the share extras, starts it and finishes this activity.
 */
package com.sylaza.beluga.launchers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.podlist.PodChooserDialog;
import com.google.inject.Inject;

public class ShareLauncherActivity extends BelugaActivity {

  /**
   * Configured and shown in onActivityCreate; its listener is the only route into
   * onDialogFinished.
   */
  @Inject private PodChooserDialog podChooserDialog;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.share_launcher);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    podChooserDialog.setTitle(getString(R.string.sharing_dialog_title));
    podChooserDialog.setNewPodListItemText(getString(R.string.sharing_new_pod_list_item));
    podChooserDialog.setListener(new PodChooserDialog.OnDialogFinishedListener() {
      @Override
      public void onDialogFinished(String podId) {
        ShareLauncherActivity.this.onDialogFinished(podId);
      }
    });
    // The choice arrives later through the listener, not as a return value, so nothing after this
    // line sees the pod id.
    podChooserDialog.show();
  }

  private void onDialogFinished(String podId) {
    Intent intentFromUser = getIntent();

    String text = getTextToShare(intentFromUser);

    // Cast straight to Uri; null when the intent carries no stream extra, in which case no photo
    // extra is forwarded.
    Uri photoFileUri =
        (Uri) intentFromUser.getParcelableExtra(android.content.Intent.EXTRA_STREAM);

    Intent intent;
    if (podId == PodChooserDialog.NEW_POD_SENTINEL) {
      // If the user chose to create a new pod, we should launch the create pod
      // activity.
      intent = new Intent(this, NewCreatePodActivity.class);
    } else if (podId == null) {
      // This indicates that the user canceled choosing the pod to share with.
      // So we should launch the pod list activity.
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("content://sylaza.com/pods"));
    } else {
      // The user chose an existing pod to share with.
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("content://sylaza.com/pod/" + podId));
    }
    // Every destination gets the sharing flag, while text and photo are added only when present,
    // so receivers must accept either being absent.
    intent.putExtra("for_sharing", true);

    if (null != text) {
      intent.putExtra("share_text", text);
    }

    if (null != photoFileUri) {
      intent.putExtra("share_photo_uri", photoFileUri);
    }

    startActivity(intent);
    // Finishing removes this launcher so it does not stay behind the started activity.
    finish();
  }

  private String getTextToShare(Intent intentFromUser) {
    String text = null;

    // Null when the intent has no text extra, so text stays null and no share_text is added.
    CharSequence extraText =
        intentFromUser.getStringExtra(android.content.Intent.EXTRA_TEXT);
    if (null != extraText) {
      text = extraText.toString();
    }

    return text;
  }

}
