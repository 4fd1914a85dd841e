package com.sylaza.beluga.prefs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.SetUserSettingsParams;
import com.sylaza.beluga.server.SetUserSettingsParamsBuilder;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * Synchronizes our local user setting preferences with the server.
 */
public class UserSettingPrefsSynchronizer {
	
	/**
	 * A send first runs 4 s after the first change. Each failure doubles the delay before the
	 * retry: 8, 16, 32, 64, then 128 s. With five retries the 10 min cap is never reached.
	 */
	private static long MIN_SET_SETTINGS_RETRY_MS = 4000;
	private static long MAX_SET_SETTINGS_RETRY_MS = 10 * 60 * 1000;
	private static long MAX_SET_SETTINGS_RETRIES = 5;
		
	private final Context context;

	private final BelugaSharedPreferences belugaSharedPreferences;
	private final BelugaServiceOperation setUserSettingsOperation;
	private final DataCache dataCache;
	private final Handler handler;
	private final BelugaSharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;

	/**
	 * These fields are touched from the prefs listener, handler callbacks and operation callbacks,
	 * so every access holds the lock on this.
	 */
	@GuardedBy("this")
	private long nextSetSettingsInterval;

	@GuardedBy("this")
	private SetUserSettingsParamsBuilder pendingSetUserSettingsParams;
	@GuardedBy("this")
	private SetUserSettingsParams inProgressSetUserSettings;
	@GuardedBy("this")
	private int setSettingsRetryCount;
	@GuardedBy("this")
	private boolean sendScheduled;

	@Inject
	UserSettingPrefsSynchronizer(@FromApplication Context context, BelugaSharedPreferences belugaSharedPreferences,
			@FromApplication BelugaServiceOperation setUserSettingsOperation, DataCache dataCache) {
		this.context = context;
		this.belugaSharedPreferences = belugaSharedPreferences;
		this.setUserSettingsOperation = setUserSettingsOperation;
		this.dataCache = dataCache;
		
		// The Handler binds to the looper of the constructing thread, which must have one. Delayed
		// sends run on that thread.
		handler = new Handler();
		
		sharedPrefsListener = new BelugaSharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(BelugaSharedPreferences sharedPreferences, PrefKey key) {
				UserSettingPrefsSynchronizer.this.handleSharedPreferenceChanged(key);
			}
		};
		
		belugaSharedPreferences.registerOnSharedPreferenceChangeListener(sharedPrefsListener);
		
		setUserSettingsOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
			
			@Override
			public void onSucceeded(OperationResult result) {
				// Reset before handling the result so the state is back to INIT.
				// onDelayedHandlePendingUserSettings only starts a send from INIT.
				setUserSettingsOperation.reset();
				onSaveSettingsSuccess();
			}
			
			@Override
			public void onFailed(ServiceException e) {
				setUserSettingsOperation.reset();
				onSaveSettingsError(e);
			}
		});
	}
	
	private void handleSharedPreferenceChanged(PrefKey key) {
		if (key.startsWith(PrefKeys.NOTIFICATION_PREFERENCE_POD_PREFIX)) {
			// For "<prefix><podId>/enabled" the split gives ["<podId>", "enabled"]. Any other
			// shape is skipped.
			String [] parts = key.childPart(PrefKeys.NOTIFICATION_PREFERENCE_POD_PREFIX).split("/");
			if (parts.length != 2) {
				// Unknown pref key
				//
				return;
			}
			
			String podId = parts[0];
			String suffix = parts[1];
			
			if ("enabled".equals(suffix)) {
				PodSummary podSummary = dataCache.getPodSummaryById(podId);
				if (podSummary == null) {
					// Not a pod we know about.
					//
					return;
				}

				// The default true matches handlePodSummariesLoaded, so a missing key means alerts
				// enabled.
				boolean prefEnabled = belugaSharedPreferences.getBoolean(key, true);
				synchronized (this) {
					SetUserSettingsParamsBuilder pendingSetUserSettingsParams = ensurePendingSetParams();
					pendingSetUserSettingsParams.setAlertDisabled(podId, !prefEnabled);
				}
			}
		}
	}
	
	/**
	 * Should only be invoked with a synchronized (this) lock.
	 */
	@GuardedBy("this")
	private SetUserSettingsParamsBuilder ensurePendingSetParams() {
		// A change schedules a send unless one is already scheduled; later changes join the same
		// builder until it is taken. Settings kept after the retries ran out go with the next change.
		if (pendingSetUserSettingsParams == null) {
			pendingSetUserSettingsParams = new SetUserSettingsParamsBuilder();
		}
		if (!sendScheduled) {
			nextSetSettingsInterval = MIN_SET_SETTINGS_RETRY_MS;
			scheduleSetSettings();
		}
		return pendingSetUserSettingsParams;
	}
	
	private void scheduleSetSettings() {
		sendScheduled = true;
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				synchronized (UserSettingPrefsSynchronizer.this) {
					sendScheduled = false;
				}
				onDelayedHandlePendingUserSettings();
			}
		}, nextSetSettingsInterval);
	}
	
	/**
	 * Called when pod summaries are loaded. Copies the server's alert settings into the local
	 * preferences, unless a local change for that pod is pending or in progress.
	 */
	public void handlePodSummariesLoaded() {
		String meUserId = dataCache.getMeUser().getId();
		ImmutableList<PodSummary> podSummaries = dataCache.getPodSummaries();

		// The editor is created lazily, so nothing is committed when every pod already matches the
		// server.
		BelugaSharedPreferences.Editor editor = null;
		
		synchronized (this) {
			for (PodSummary podSummary : podSummaries) {
				String podId = podSummary.getId();
				PodMember meMember = podSummary.getMemberById(meUserId);
				if (meMember == null) {
					// We are no longer a member of the pod, so no way to turn on/off our member 
					// alerts
					//
					continue;
				}
				
				boolean serverValue = !meMember.getAlertsDisabled();
				
				PrefKey podNotificationEnabledPreference = PrefKeys.getPodNotificationEnabledPreference(podId);
				boolean prefEnabled = belugaSharedPreferences.getBoolean(podNotificationEnabledPreference, true);
				
				if (serverValue != prefEnabled) {
					// A local value that is in flight or queued wins over the server value for
					// that pod.
					if (inProgressSetUserSettings != null
							&& inProgressSetUserSettings.getDisabledAlertsMap().containsKey(podId)) {
						// Nevermind the server value, we have one we are trying to set already..
						//
						continue;
					}

					if (pendingSetUserSettingsParams != null
							&& pendingSetUserSettingsParams.getDisabledAlertsMap().containsKey(podId)) {
						// Same as above, we have a pending value..
						//
						continue;
					}
					
					// Adopt the server value locally.
					if (editor == null) {
						editor = belugaSharedPreferences.edit();
					}
					editor.putBoolean(podNotificationEnabledPreference, serverValue);
				}
			}
		}
		
		// Committed after the lock is released, so change listeners, including this class's own,
		// run without it held.
		if (editor != null) {
			editor.commit();
		}
	}

	/**
	 * Called from the {@link #scheduleSetSettings()}, which delays saving to the server so
	 * that several changed settings can be sent together.
	 */
	private synchronized void onDelayedHandlePendingUserSettings() {
		if (pendingSetUserSettingsParams == null) {
			return;
		}
		if (setUserSettingsOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
			// An operation is already running; the pending changes are sent once it completes.
			//
			return;
		}

		// Pending changes move to inProgress and the builder is cleared. Changes arriving during
		// the request start a new builder.
		inProgressSetUserSettings = pendingSetUserSettingsParams.build();
		pendingSetUserSettingsParams = null;

		Bundle bundle = new Bundle();
		bundle.putParcelable("setUserSettings", inProgressSetUserSettings);
		setUserSettingsOperation.start("set_user_settings", bundle);
	}
	
	private synchronized void onSaveSettingsSuccess() {
		inProgressSetUserSettings = null;

		// A success resets the backoff, so the next send starts again at 4 s.
		nextSetSettingsInterval = MIN_SET_SETTINGS_RETRY_MS;
		setSettingsRetryCount = 0;

		// Sends anything queued while the request was in flight straight away, without another
		// delay.
		onDelayedHandlePendingUserSettings();
	}
	
	private synchronized void onSaveSettingsError(Exception e) {
		// Put any saved settings from the inProgressSetUserSettings back into any pending
		// value.
		//
		if (pendingSetUserSettingsParams == null) {
			pendingSetUserSettingsParams = new SetUserSettingsParamsBuilder();
			pendingSetUserSettingsParams.setFrom(inProgressSetUserSettings);
		} else {
			// Pending values are newer, so skip any that are already set in the builder.
			//
			for (Map.Entry<String, Boolean> data : inProgressSetUserSettings.getDisabledAlertsMap().entrySet()) {
				// Example: in progress {A:true, B:false} with pending {B:true} gives pending
				// {A:true, B:true}.
				if (!pendingSetUserSettingsParams.getDisabledAlertsMap().containsKey(data.getKey())) {
					pendingSetUserSettingsParams.setAlertDisabled(data.getKey(), data.getValue());
				}
			}
		}
		inProgressSetUserSettings = null;
		
		// Retry count 0 through 4 schedules another try, so a sixth failure in a row ends the
		// sequence.
		if (setSettingsRetryCount < MAX_SET_SETTINGS_RETRIES) {
			++setSettingsRetryCount;
			nextSetSettingsInterval = Math.min(nextSetSettingsInterval*2, MAX_SET_SETTINGS_RETRY_MS);
			scheduleSetSettings();
		} else {
			// Stop retrying and reset the backoff.
			//
			setSettingsRetryCount = 0;
			// The backoff starts again from 4 s for the next sequence.
			nextSetSettingsInterval = MIN_SET_SETTINGS_RETRY_MS;
		}
	}

}
