/*
 * Runs the pod-creation screen, which splits a vertical layout between a contact picker and a
 * compose view and sends the picked contacts plus the composed update as one service operation.
 * Focus changes anywhere in the window go through onFocusChanged, which walks up the focused
 * view's parents to decide which of the two views gets the flexible height. composeExpanded
 * records the current split, and it is saved across recreation together with the operation's
 * state. A send click checks that contacts and message are present and starts the operation only
 * from its INIT state. The completion listener then either opens the new pod and finishes the
 * screen, or shows an error and resets the operation.
 */
package com.sylaza.beluga.creation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.ExpandableShrinkableView;
import com.sylaza.beluga.compose.NewComposeView;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.contacts.picker.NewContactPickerView;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.Poll;
import com.sylaza.beluga.polls.CreatePollActivity;
import com.sylaza.beluga.prefs.StatPrefs;
import com.sylaza.beluga.server.CreatePodParams;
import com.sylaza.beluga.server.CreatePodParamsBuilder;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * This activity is for creating a new pod.
 * It holds two expandable views: the New Contact Picker view and the New Compose view.
 * Focusing a view expands it and shrinks the other one.
 * If the activity is started with a contact to send to, then the New Compose View is
 * automatically expanded.
 */
public class NewCreatePodActivity extends BelugaActivity {
    private static final String TAG = "NewCreatePodActivity";

    @Inject private BelugaFlurry belugaFlurry;
    @Inject private StatPrefs statPrefs;
    /**
     * A single operation object drives the send. Its state gates startCreatePod, and its
     * completion listener is set in onActivityCreate and cleared in onDestroy.
     */
    @Inject private BelugaServiceOperation createPodUiOperation;
    @Inject private BelugaSessionLog belugaSessionLog;
    @InjectView(R.id.create_root_layout) private LinearLayout rootLayout;
    @InjectView(R.id.create_contact_picker) private NewContactPickerView newContactPickerView;
    @InjectView(R.id.create_compose) private NewComposeView newComposeView;

    /** Holds the outgoing update sent while creating the pod. */
    private OutgoingUpdate outgoingUpdate;

    /** Whether compose is currently expanded. */
    boolean composeExpanded;

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        super.onBeforeActivityCreate(savedInstanceState);
        // The layout is set here, ahead of onActivityCreate, which relies on the view fields and
        // the focus tree of this layout.
        setContentView(R.layout.new_create_pod);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        ContactWithIdentifier initialContactToSendTo = null;

        Intent intent = getIntent();
        if (savedInstanceState == null) {
            // Only on first creation do we take the 'to' param from the intent.
            initialContactToSendTo = intent.getParcelableExtra("to");
        }

        // Listen for any changes in focus of the activity.
        getWindow()
                .getDecorView()
                .getViewTreeObserver()
                .addOnGlobalFocusChangeListener(
                        new ViewTreeObserver.OnGlobalFocusChangeListener() {
                            @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                                // This fires for every focus move in the window, so tapping any
                                // field inside either view changes which one is expanded.
                                NewCreatePodActivity.this.onFocusChanged(oldFocus, newFocus);
                            }
                        }
                );

        createPodUiOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
            @Override
            public void onSucceeded(OperationResult result) {
                // The result parcel is cast to CreatePodResult, so the "create_pod" operation must
                // deliver that type on success.
                onCreatePodSuccess((CreatePodResult) result.getResultDataParcelable());
            }

            @Override
            public void onFailed(ServiceException exception) {
                onCreatePodFailure();
                // The error dialog is shown before the reset, and the compose and picker contents
                // are left untouched for another send.
                createPodUiOperation.reset();
            }
        });
        // A progress dialog is tied to this activity for as long as the operation runs.
        createPodUiOperation.setOperationProgressIndicator(
                new DialogBasedProgressIndicator(this, "Sending...")
        );

        // Setup the content holders.
        addComposableView(newContactPickerView);
        addComposableView(newComposeView);

        newComposeView.setOnSendClickedListener(
                new NewComposeView.OnSendClickedListener() {
                    @Override
                    public void onSendClicked() {
                        belugaSessionLog.reportEvent("CREATE_POD_SEND_CLICKED");
                        startCreatePod();
                    }
                }
        );

        // A recipient passed in the intent is preselected, and compose opens at once. The focus
        // request that follows also reaches onFocusChanged, but expandCompose then finds compose
        // already expanded and does nothing.
        if (initialContactToSendTo != null) {
            newContactPickerView.setPreviouslySelectedContactWithIdentifier(initialContactToSendTo);
            expandCompose();
            newComposeView.requestFocus();
        }

        if (intent.getBooleanExtra("for_sharing", false)) {
            newComposeView.initFromSharingIntent(intent);

            // Clear out once we're done so that it doesn't get triggered next time.
            intent.removeExtra("for_sharing");
        }
        // The poll extra is removed like the sharing flag, so a later getIntent on this activity
        // no longer carries it.
        if (intent.hasExtra("poll")) {
            newComposeView.initFromPoll((Poll) intent.getParcelableExtra("poll"));
            intent.removeExtra("poll");
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The listener, which refers to this activity, is cleared before the operation is told the
        // activity is gone.
        createPodUiOperation.setOnCompletedListener(null);
        createPodUiOperation.onActivityDestroyed();
    }

    @Override protected void onResume() {
        super.onResume();
        belugaFlurry.reportNewPodScreen();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pod_create_menu, menu);
        return true;
    }

    /**
     * The item id is never checked, so any selected menu item opens the poll screen.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The menu's one item starts a pod with a poll.
        startActivity(new Intent(this, CreatePollActivity.class));
        return true;
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The operation's state and the split are stored under keys that onRestoreInstanceState
        // reads back.
        outState.putParcelable("createPodUiOperation", createPodUiOperation.onSaveInstanceState());
        outState.putBoolean("composeExpanded", composeExpanded);
    }

    @Override protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        createPodUiOperation.onRestoreInstanceState(inState.getParcelable("createPodUiOperation"));
        // A recreated activity starts with composeExpanded false, so expandCompose does run here.
        // If the saved value is false, the inflated layout is left as it is.
        if (inState.getBoolean("composeExpanded")) {
            expandCompose();
        }
    }

    /**
     * Only the ancestors of newView are compared, never newView itself, and the first match
     * decides. For example, focus on a text field nested in newComposeView climbs to
     * newComposeView and expands compose. Null focus, or focus outside both views, leaves the
     * split unchanged.
     */
    private void onFocusChanged(View oldView, View newView) {
        BLog.v(TAG, "onContactPickerFocusChanged");

        // If the current focus has the contact picker as a parent then we should expand
        // the contact picker. Otherwise, if the current focus is within compose, expand
        // compose.
        ViewParent next = newView != null ? newView.getParent() : null;
        while (next != null) {
            if (next == newContactPickerView) {
                expandContactPicker();
                break;
            } else if (next == newComposeView) {
                expandCompose();
                break;
            }
            next = next.getParent();
        }
    }

    private void expandContactPicker() {
        // The guard makes repeated focus events harmless: the event is logged and the layout is
        // changed only when the split actually flips.
        if (composeExpanded) {
            belugaSessionLog.reportEvent("CREATE_POD_CP_EXP");
            changeExpandableMode(newContactPickerView, ExpandableShrinkableView.Mode.EXPANDED);
            changeExpandableMode(newComposeView, ExpandableShrinkableView.Mode.SHRUNK);

            composeExpanded = false;
            rootLayout.requestLayout();
        }
    }

    private void expandCompose() {
        if (!composeExpanded) {
            belugaSessionLog.reportEvent("CREATE_POD_COMPOSE_EXP");
            changeExpandableMode(newComposeView, ExpandableShrinkableView.Mode.EXPANDED);
            changeExpandableMode(newContactPickerView, ExpandableShrinkableView.Mode.SHRUNK);
            composeExpanded = true;
            rootLayout.requestLayout();
        }
    }

    private void changeExpandableMode(ExpandableShrinkableView view,
                                      ExpandableShrinkableView.Mode mode) {
        // Layout params are changed in place, which is why both callers call requestLayout
        // afterwards. Height 0 with weight 1 gives the view all the space left over in the
        // LinearLayout. WRAP_CONTENT with weight 0 keeps the other view at its natural size.
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) view.getLayoutParams();
        if (mode == ExpandableShrinkableView.Mode.EXPANDED) {
            layoutParams.height = 0;
            layoutParams.weight = 1;
        } else {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 0;
        }
        view.setExpandMode(mode);
    }

    private void startCreatePod() {
        // Clicks are ignored in any state other than INIT, so repeated taps during a send cannot
        // start a second operation.
        if (createPodUiOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
            // It's not ok to create the pod now.
            return;
        }
        ImmutableList<PickedContactWithIdentifiers> selectedContactsWithIdentifiers =
                newContactPickerView.getPickedContactWithIdentifiers();
        if (selectedContactsWithIdentifiers.isEmpty()) {
            belugaSessionLog.reportEvent("CREATE_POD_SEND_CLICKED_FAILED_EMPTY_CONTACTS");
            Dialogs.showErrorDialog(this, "Beluga", "Must enter at least one person to send to.");
            return;
        }

        if (newComposeView.isEmpty()) {
            belugaSessionLog.reportEvent("CREATE_POD_SEND_CLICKED_FAILED_NO_MESSAGE");
            Dialogs.showErrorDialog(this, "Beluga", "Must enter a message to create a pod.");
            return;
        }

        // Analytics counts the recipients only after both checks have passed.
        belugaFlurry.reportCreatePodClicked(selectedContactsWithIdentifiers.size());

        // The outgoing update is built once per send, and the same object goes into the params and
        // into the field.
        outgoingUpdate = newComposeView.createOutgoingUpdate();

        CreatePodParams params = new CreatePodParamsBuilder()
                .setTitle(null)
                .setInvitees(selectedContactsWithIdentifiers)
                .setOutgoingUpdate(outgoingUpdate)
                .build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("createPodParams", params);

        // The result comes back asynchronously through the listener set in onActivityCreate.
        createPodUiOperation.start("create_pod", bundle);

    }

    private void onCreatePodSuccess(CreatePodResult result) {
        belugaSessionLog.reportEvent("CREATE_POD_SUCCESS");
        belugaFlurry.reportCreatePodSuccess();
        statPrefs.incrementNumPodsCreated();

        // The new pod opens in place of this screen. Only success closes the screen. On failure
        // the draft stays for a retry.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://sylaza.com/pod/"
                + result.getPodSummaryWithJson().getPodSummary().getId())));
        finish();
    }

    private void onCreatePodFailure() {
        belugaSessionLog.reportEvent("CREATE_POD_FAILED");
        belugaFlurry.reportCreatePodFailure(false);
        Dialogs.showErrorDialog(this, "Beluga Error", "Send failed.");
    }
}
