/*
 * Dialog preference for editing the current user's first and last name. The summary shows the
 * cached full name, and opening the dialog fills two fields from the cache. A positive close
 * checks both trimmed names, then starts a MODIFY_USER operation with a ModifyUserParams parcel.
 * The completion listener resets the operation, then either refreshes the summary or shows an
 * error dialog. The operation's state is saved and restored through SavedState, and
 * onActivityDestroy detaches the listener.
 */
package com.sylaza.beluga.prefs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.GuiceUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.ModifyUserParams;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.OperationTypes;
import com.google.inject.Inject;

public class NamePreference extends DialogPreference {
    /**
     * These fields are filled by GuiceUtil.injectMembers in init, not by the constructor, so they
     * are null until init runs.
     */
    @Inject private DataCache dataCache;
    @Inject private BelugaServiceOperation modifyUserOperation;
    
    private TextView ttFirstName;
    private TextView ttLastName;

    public NamePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // Must come first: every later line uses the injected fields.
        GuiceUtil.injectMembers(getContext(), this);

        // Assumes a cached current user; a null one throws here when the preference is built.
        User meUser = dataCache.getMeUser();
        setSummary(meUser.getName().getFullName());
        
        modifyUserOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
            public void onSucceeded(OperationResult result) {
                // The reset comes before the handlers so the operation can be started again.
                modifyUserOperation.reset();
                onModifyUserSucceeded();
            }

            public void onFailed(ServiceException e) {
                modifyUserOperation.reset();
                onModifyUserFailed();
            }
        });
        // While the operation runs, an "Updating..." dialog shows progress.
        modifyUserOperation.setOperationProgressIndicator(new DialogBasedProgressIndicator(getContext(), "Updating..."));
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Clearing the listener keeps a late completion from calling back into this preference
        // after its activity is gone.
        modifyUserOperation.setOnCompletedListener(null);
        modifyUserOperation.onActivityDestroyed();
    }
    
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        User meUser = dataCache.getMeUser();
        
        // These fields keep the views of the last bound dialog; onDialogClosed reads the entered
        // names from them.
        ttFirstName = (TextView)view.findViewById(R.id.user_name_first);
        ttFirstName.setText(meUser.getName().getFirstName());
        
        ttLastName = (TextView)view.findViewById(R.id.user_name_last);
        ttLastName.setText(meUser.getName().getLastName());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }

        // While an update is running, a new submission is ignored and the names just entered are
        // dropped.
        if (modifyUserOperation.isRunning()) {
            return;
        }

        String firstName = ttFirstName.getText().toString().trim();
        // The name is trimmed first, so a whitespace-only entry counts as empty.
        if (firstName.length() <= 0) {
            Dialogs.showErrorDialog(getContext(), "Beluga", "A first name is required.");
            return;
        }
        String lastName = ttLastName.getText().toString().trim();
        if (lastName.length() <= 0) {
            Dialogs.showErrorDialog(getContext(), "Beluga", "A last name is required.");
            return;
        }
        
        Bundle bundle = new Bundle();
        // The user id is read from the cache at submit time.
        ModifyUserParams params = ModifyUserParams.newBuilder().setUserId(dataCache.getMeUser().getId())
            .setFirstName(firstName).setLastName(lastName).build();
        bundle.putParcelable("modifyUserParams", params);
        // The result arrives through the listener set in init.
        modifyUserOperation.start(OperationTypes.MODIFY_USER, bundle);
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        // This key must match the one read in onRestoreInstanceState.
        bundle.putParcelable("modifyUserOperation", modifyUserOperation.onSaveInstanceState());
        return new SavedState(superState, bundle);
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class check: null or any other saved state goes to the superclass unchanged.
        if ((state == null) || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        
        Bundle localData = myState.localData;

        modifyUserOperation.onRestoreInstanceState(localData.getBundle("modifyUserOperation"));
    }

    private void onModifyUserSucceeded() {
        User meUser = dataCache.getMeUser();
        // The name is read again from the cache, not from the submitted fields.
        setSummary(meUser.getName().getFullName());
    }

    private void onModifyUserFailed() {
        Dialogs.showErrorDialog(getContext(), "Beluga", "Failed to update the name.");
    }

    /**
     * Parcel layout is the superclass state followed by the bundle; the reading constructor and
     * writeToParcel must keep the same order.
     */
    private static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };

        private final Bundle localData;
            
        public SavedState(Parcel source) {
            super(source);

            // Read after super(source) has taken its own part of the parcel.
            this.localData = source.readBundle();
        }
            
        public SavedState(Parcelable superState, Bundle localData) {
            super(superState);
            this.localData = localData;
        }
            
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeBundle(localData);
        }
    }
}
