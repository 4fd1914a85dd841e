/*
 * Shows a pod's name, start time, location and alert setting as tappable rows, and holds name and
 * time edits locally until the user saves them. The parent PodViewActivity supplies the pod
 * through updateDetails and receives the changed fields through saveDetails, and onSaveSucceeded
 * is the hook that ends a save. The isDirty flag ties these together: each accepted edit raises
 * it, which shows the save and cancel buttons and stops incoming summaries from overwriting the
 * edits, and cancel, reset or a successful save clears it. Alert toggling skips this flow and is
 * written straight to shared preferences.
 */
package com.sylaza.beluga.podview;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.prefs.PrefKey;
import com.sylaza.beluga.prefs.PrefKeys;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodParamsBuilder;

import java.util.Date;
import java.util.TimeZone;

import roboguice.inject.InjectView;

/**
 * Allows for viewing and editing the details of the pod.
 */
public class PodViewDetailsActivityTab extends BelugaActivity {

  @InjectView(R.id.pod_view_details_name)
  private PodViewNameAndIconDetailsItem itemPodNameAndIcon;

  @InjectView(R.id.pod_view_details_time)
  private PodViewDetailsItem itemTime;

  @InjectView(R.id.pod_view_details_location)
  private PodViewDetailsItem itemLocation;

  @InjectView(R.id.pod_view_details_notifications_enabled)
  private PodViewDetailsItem itemNotificationsEnabled;

  @InjectView(R.id.details_save_buttons)
  private View detailsSaveButtonsSections;

  @InjectView(R.id.details_save_ok)
  private Button saveButton;

  @InjectView(R.id.details_save_cancel)
  private Button cancelButton;

  /**
   * Host activity taken from getParent in onActivityCreate and cleared in onDestroy; saving, the
   * pod id and back presses all go through it.
   */
  private PodViewActivity parentActivity;
  private PodSummary podSummary;
  /**
   * True while the edited name or time may differ from podSummary; it decides whether the save
   * buttons show and whether updateDetails may overwrite the fields.
   */
  private boolean isDirty;

  /**
   * Working copies of the pod fields, shown in the rows and compared against podSummary when
   * saving.
   */
  private String podName;
  private String whenDescription;
  private long startTimeMilliseconds;
  private String whereDescription;

  /**
   * Per-pod preference key, built from the parent's pod id.
   */
  private PrefKey notificationPreference;
  private boolean notificationsEnabled;

  @Override
  protected void onBeforeActivityCreate(Bundle bundle) {
    super.onBeforeActivityCreate(bundle);
    setContentView(R.layout.pod_view_details_tab);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);

    // The cast assumes this tab is hosted inside a PodViewActivity, and it must run before the
    // preference key below is built from the parent's pod id.
    parentActivity = ((PodViewActivity)getParent());

    itemPodNameAndIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onPodNameClicked();
      }
    });
    itemTime.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onDateTimeClicked();
      }
    });
    itemLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onLocationClicked();
      }
    });
    itemNotificationsEnabled.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onEnableDisableNotificationsClicked();
      }
    });

    notificationPreference = PrefKeys.getPodNotificationEnabledPreference(parentActivity.getPodId());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // A pod with no stored preference counts as having alerts enabled.
    notificationsEnabled = prefs.getBoolean(notificationPreference.getKey(), true);
    itemNotificationsEnabled.setHintText(getNotificationText());

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doSave();
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        reset();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    parentActivity = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString("podName", podName);
    outState.putString("whenDescription", whenDescription);
    outState.putLong("startTimeMilliseconds", startTimeMilliseconds);
    outState.putBoolean("isDirty", isDirty);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);

    podName = inState.getString("podName");
    whenDescription = inState.getString("whenDescription");
    startTimeMilliseconds = inState.getLong("startTimeMilliseconds");
    isDirty = inState.getBoolean("isDirty");

    // updateDateTime recomputes whenDescription from startTimeMilliseconds, replacing the
    // description just restored.
    updateName();
    updateDateTime();
    onDirtyChanged();
  }

  void updateDetails(PodSummary podSummary) {
    this.podSummary = podSummary;

    // Only a clean tab takes the new values; with unsaved edits the summary is still kept for the
    // comparison in doSave, but the rows keep the user's values.
    if (!isDirty) {
      reset();
    }
  }

  /**
   * Copies every displayed field from podSummary, so it needs updateDetails to have supplied one
   * first; it serves both fresh data and the cancel button.
   */
  private void reset() {
    podName = podSummary.getTitle();
    whenDescription = podSummary.getWhen();
    startTimeMilliseconds = podSummary.getStartTimeMilliseconds();
    whereDescription = podSummary.getWhere();

    itemPodNameAndIcon.setValue(podName);
    itemPodNameAndIcon.setPodId(podSummary.getId());
    itemTime.setValue(whenDescription);
    itemLocation.setValue(whereDescription);

    isDirty = false;
    onDirtyChanged();
  }

  private void onPodNameClicked() {
    PodNamePicker dialog = new PodNamePicker(this, podName);
    dialog.setListener(new PodNamePicker.Listener() {
      public void onDialogFinished(PodNamePicker.Result result, String title) {
        // A dismissed dialog leaves the name and the dirty state unchanged.
        if (result == PodNamePicker.Result.CHANGE) {
          podName = title;
          updateName();

          isDirty = true;
          onDirtyChanged();
        }
      }
    });
    dialog.show();
  }

  private void onDateTimeClicked() {
    PodTimeDatePickerDialog dlg = new PodTimeDatePickerDialog(this, startTimeMilliseconds);
    dlg.setListener(new PodTimeDatePickerDialog.Listener() {
      public void onDialogFinished(PodTimeDatePickerDialog.Result result, long timestampMillseconds) {
        if (result == PodTimeDatePickerDialog.Result.CHANGE) {
          startTimeMilliseconds = timestampMillseconds;
          updateDateTime();

          isDirty = true;
          onDirtyChanged();
        }
      }
    });
    dlg.show();
  }

  private void updateName() {
    itemPodNameAndIcon.setValue(podName);
  }

  private void updateDateTime() {
    // A zero timestamp means the pod has no start time, so the row is left empty and shows its
    // hint instead.
    if (startTimeMilliseconds != 0) {
      Date startTime = new Date(startTimeMilliseconds);
      // Uses the device's locale settings: the long date, then a space, then the time.
      whenDescription = DateFormat.getLongDateFormat(this).format(startTime) + " " + DateFormat.getTimeFormat(this).format(startTime);
    } else {
      whenDescription = null;
    }

    itemTime.setValue(whenDescription);
  }

  private void onDirtyChanged() {
    detailsSaveButtonsSections.setVisibility(isDirty ? View.VISIBLE : View.GONE);
  }

  private void onLocationClicked() {
    Dialogs.showErrorDialog(this, "Beluga", "Location editing coming soon to android...");
  }

  private void onEnableDisableNotificationsClicked() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    // The toggle is written at once with commit and does not mark the tab dirty, so it needs no
    // save button.
    notificationsEnabled = !notificationsEnabled;
    editor.putBoolean(notificationPreference.getKey(), notificationsEnabled);
    editor.commit();

    itemNotificationsEnabled.setHintText(getNotificationText());
  }

  private String getNotificationText() {
    return notificationsEnabled ?
        "Alerts enabled for this pod" : "Alerts disabled for this pod";
  }

  boolean isDirty() {
    return isDirty;
  }

  /**
   * Does nothing when clean. With edits pending, No closes the activity unsaved, while Yes only
   * starts a save and leaves the activity open.
   */
  void checkShouldSaveBeforeNavigateAway() {
    if (isDirty) {
      DialogInterface.OnClickListener saveClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          doSave();
        }
      };
      DialogInterface.OnClickListener dontSaveClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          finish();
        }
      };

      Dialogs.showConfirmDialog(
          this, "Beluga", "You have unsaved changes. Do you want to save them?", "Yes", "No",
          saveClicked, dontSaveClicked);
    }
  }

  private void doSave() {
    ModifyPodParamsBuilder builder = new ModifyPodParamsBuilder();

    builder.setPodId(podSummary.getId());

    // Only fields that differ from podSummary are sent; null and empty names count as equal, so
    // clearing an already blank name sends no title.
    if (!StringUtil.areStringsEqualEmptyAndNullEquivalent(podName, podSummary.getTitle())) {
      builder.setTitle(emptyOrBlankForServer(podName));
    }

    // The server gets the formatted description rather than the raw timestamp, with the ID of the
    // time zone it was formatted in; a cleared time (zero) has a null description and is sent as
    // "(blank)".
    if (startTimeMilliseconds != podSummary.getStartTimeMilliseconds()) {
      TimeZone timeZone = DateFormat.getTimeFormat(this).getTimeZone();
      builder.setWhen(emptyOrBlankForServer(whenDescription));
      builder.setTimeZone(timeZone.getID());
    }

    ModifyPodParams params = builder.build();

    // isDirty stays set here; the buttons hide only once onSaveSucceeded runs.
    parentActivity.saveDetails(params);
  }

  void onSaveSucceeded() {
    isDirty = false;
    onDirtyChanged();
  }

  private String emptyOrBlankForServer(String value) {
    // Null or empty values become the literal "(blank)" marker for the server.
    return StringUtil.isEmptyOrNull(value) ? "(blank)" : value;
  }

  @Override
  public void onBackPressed() {
    parentActivity.onChildBackPressed();
  }
}
