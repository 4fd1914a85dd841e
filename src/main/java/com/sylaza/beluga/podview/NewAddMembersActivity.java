/*
 * Lets the user add invitees to an existing pod. onActivityCreate reads the pod id from the intent
 * URI and looks up its summary in DataCache; if the pod is not cached the activity finishes and
 * onResume finishes it again. Otherwise the contact picker runs in ADD_MEMBERS mode and relabels
 * the add button whenever the picks change. A tap on the button builds ModifyPodParams and starts
 * the injected service operation as "modify_pod". Success closes the activity, failure resets the
 * operation and shows an error. The operation's state is saved and restored across instance-state
 * cycles.
 */
package com.sylaza.beluga.podview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.contacts.picker.NewContactPickerView;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodParamsBuilder;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Activity for adding members to an existing pod.
 */
public class NewAddMembersActivity extends BelugaActivity {
	
	private static final String TAG = "NewAddMembersActivity";
	
	@InjectView(R.id.add_members_toolbar)
	private TitleBar titlebar;
	
	@InjectView(R.id.add_members_contact_picker)
	private NewContactPickerView newContactPickerView;
	
	@InjectView(R.id.add_members_button)
	private Button addButton;
	
    @Inject
    private BelugaServiceOperation modifyPodUiOperation;

    @Inject
    private DataCache dataCache;

    @Inject
    private PodDisplayLogic podDisplayLogic;
    
    /**
     * Stays null when the pod id is not in the cache; onResume relies on this to finish the
     * activity.
     */
    private PodSummary podSummary;

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    	super.onBeforeActivityCreate(savedInstanceState);
        setContentView(R.layout.new_add_members);
    }

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		
		// The pod id is the second path segment of the intent data.
		Intent intent = getIntent();
		Uri data = intent.getData();
		// A URI whose path is /x/abc yields segments ["x", "abc"] and pod id "abc"; a path with
		// fewer than two segments makes get(1) throw IndexOutOfBoundsException.
		String podId = data.getPathSegments().get(1);
		podSummary = dataCache.getPodSummaryById(podId);
		
		// finish() does not stop the lifecycle callbacks that are already queued, so onResume
		// checks for null again.
		if (podSummary == null) {
			// TODO pop up an error, instead of finishing immediately.
			finish();
		} else {
			addComposableView(newContactPickerView);
			
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddClicked();
				}
			});
			
			newContactPickerView.setMode(NewContactPickerView.Mode.ADD_MEMBERS);
			newContactPickerView.setOnPickedContactsChangedListener(new NewContactPickerView.OnPickedContactsChangedListener() {
				@Override
				public void onPickedContactsChanged() {
					updateAddButton();
				}
			});
			
			modifyPodUiOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
				@Override
				public void onSucceeded(OperationResult result) {
					finish();
				}

				@Override
				public void onFailed(ServiceException error) {
					// onAddClicked ignores taps unless the state is INIT, so this reset is what
					// lets the user retry after a failure.
					modifyPodUiOperation.reset();
					Dialogs.showErrorDialog(NewAddMembersActivity.this, "Add members failed");
				}
			});
			modifyPodUiOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(this, "Adding members..."));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaching the listener keeps a late result from calling finish() or showing a dialog on
		// a destroyed activity.
		modifyPodUiOperation.setOnCompletedListener(null);
		modifyPodUiOperation.onActivityDestroyed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If pod is missing at this point, just exit the activity.
		// TODO Pop up an dialog first to notify the user.
		if (podSummary == null) {
			finish();
		} else {
			titlebar.setTitle(podDisplayLogic.getPodNameForPodTitlebar(podSummary));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The key must match the one read in onRestoreInstanceState, or a running operation's
		// state is lost on recreation.
		outState.putParcelable("modifyPodUiOperation", modifyPodUiOperation.onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		modifyPodUiOperation.onRestoreInstanceState(inState.getParcelable("modifyPodUiOperation"));
	}
	
	// TODO move to NewContactPickerView
	private void updateAddButton() {
		// updateAddButton is only called from the picker's change listener, so the button keeps
		// its layout state until the first change.
		int count = newContactPickerView.getIdentifierCount();
		if (count > 0) {
			// count is both the plural quantity and the format argument, so 3 picks selects the
			// plural form and fills in 3.
			addButton.setText(getResources().getQuantityString(R.plurals.add_members_button_text, count, count));
			addButton.setEnabled(true);
		} else {
			addButton.setEnabled(false);
			addButton.setText(R.string.add_members_button_place_holder_text);
		}
	}
	
	private void onAddClicked() {
	    // Blocks a second start while an operation is running or finished, for example after a
	    // double tap.
	    if (modifyPodUiOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
	    	return;
	    }
	    
	    ImmutableList<PickedContactWithIdentifiers> pickedContactWithIdentifiers =
	    		newContactPickerView.getPickedContactWithIdentifiers();
	    // The button can be tapped before any pick change has disabled it, so an empty selection
	    // is rejected here as well.
	    if (pickedContactWithIdentifiers.isEmpty()) {
	    	Dialogs.showErrorDialog(this, "Beluga", 
	    			"You must enter a person's name, email address, or telephone number to add people to the pod.");
	    	return;
	    }
	    
	    // TODO support invitation message
	    ModifyPodParams modifyPodParams = new ModifyPodParamsBuilder()
	    	.setPodId(podSummary.getId())
	    	.setInvitees(pickedContactWithIdentifiers)
	    	.build();
	     
	    Bundle params = new Bundle();
	    // The params travel in a Bundle under "modifyPodParams" to the operation named
	    // "modify_pod".
	    params.putParcelable("modifyPodParams", modifyPodParams);
	    modifyPodUiOperation.start("modify_pod", params);
	}
}
