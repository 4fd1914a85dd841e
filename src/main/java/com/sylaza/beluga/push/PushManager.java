/*
 * Keeps the device registered with one push transport at a time, C2DM or MQTT, chosen from the app
 * config, the platform version and a diagnostics preference, and reacts to incoming push messages.
 * ensureRegistered is the path that applies the choice; init, onLogin, the preference listener and
 * notifyBadC2dmRegistrationId funnel into it, while onLogout tears both transports down. The
 * notify methods turn push payloads into user notifications, activity broadcasts and background
 * service operations built by createOperation, which tracks each operation in a shared list until
 * it finishes. A hashed device identifier is computed once at construction.
 */
package com.sylaza.beluga.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.app.BelugaActivityBroadcaster;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.common.SHA1HashUtil;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.notify.BelugaNotificationManager;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.push.c2dm.C2DMRegistrar;
import com.sylaza.beluga.push.mqtt.MqttRegistrar;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing push notification registration and unregistration.
 */
public class PushManager {
  private static String TAG = "PushManager";

  public static String PUSH_SERVICE_PREF_TYPE_DEFAULT = "default";
  public static String PUSH_SERVICE_PREF_TYPE_C2DM = "c2dm";
  public static String PUSH_SERVICE_PREF_TYPE_MQTT = "mqtt";

  /**
   * C2DM is the default only on Froyo (API 8) and later; older devices default to MQTT.
   */
  private static final PushType DEFAULT_PUSH_TYPE =
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
          ? PushType.C2DM : PushType.MQTT;

  /**
   * Below Froyo only MQTT is allowed, so getPushType ignores a c2dm preference on such a device
   * and uses the default, which is MQTT there.
   */
  private static ImmutableSet<PushType> SUPPORTED_PUSH_TYPES;  // set in the static initializer...
  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      SUPPORTED_PUSH_TYPES = ImmutableSet.of(PushType.C2DM, PushType.MQTT);
    } else {
      SUPPORTED_PUSH_TYPES = ImmutableSet.of(PushType.MQTT);
    }
  }

  /**
   * Operations started from this class; createOperation adds each one, and its completion listener
   * removes it on success or failure.
   */
  private final List<BelugaServiceOperation> operations = Lists.newArrayList();

  private final Context context;
  private final BelugaConfig belugaConfig;
  private final C2DMRegistrar c2dmRegistrar;
  private final MqttRegistrar mqttRegistrar;
  private final PodUpdateDeserializer podUpdateDeserializer;
  private final Provider<BelugaServiceOperation> belugaServiceOperationProvider;
  private final BelugaNotificationManager belugaNotificationManager;
  private final BelugaActivityBroadcaster belugaActivityBroadcaster;
  private final AuthenticationManager authenticationManager;
  /**
   * Computed once in the constructor; null if hashing failed.
   */
  private final String uniqueIdForDevice;
  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
   * listener referenced nowhere else could be garbage collected and stop firing.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;
  private final SharedPreferences sharedPreferences;

  @Inject
  public PushManager(@FromApplication Context context,
                     BelugaConfig belugaConfig,
                     C2DMRegistrar c2dmRegistrar,
                     MqttRegistrar mqttRegistrar,
                     PodUpdateDeserializer podUpdateDeserializer,
                     @FromApplication Provider<BelugaServiceOperation> belugaServiceOperationProvider,
                     BelugaNotificationManager belugaNotificationManager,
                     BelugaActivityBroadcaster belugaActivityBroadcaster,
                     AuthenticationManager authenticationManager) {
    this.context = context;
    this.belugaConfig = belugaConfig;
    this.c2dmRegistrar = c2dmRegistrar;
    this.mqttRegistrar = mqttRegistrar;
    this.podUpdateDeserializer = podUpdateDeserializer;
    this.belugaServiceOperationProvider = belugaServiceOperationProvider;
    this.belugaNotificationManager = belugaNotificationManager;
    this.belugaActivityBroadcaster = belugaActivityBroadcaster;
    this.authenticationManager = authenticationManager;
    this.uniqueIdForDevice = computeUniqueId();
    this.sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        handleSharedPreferenceChanged(key);
      }
    };
    this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // From here on, a change to the push-service preference re-runs ensureRegistered, so switching
    // the diagnostics setting swaps transports.
    sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPrefsListener);
  }

  private void handleSharedPreferenceChanged(String key) {
    // Only the push-service key matters; other preference changes are ignored.
    if ("/beluga/diagnostics/push_service".equals(key)) {
      ensureRegistered();
    }
  }

  public void init() {
    BLog.d(TAG, "PushManager.init");
    ensureRegistered();
  }

  public void onLogin() {
    ensureRegistered();
  }

  /**
   * Returns NONE when config disables push; otherwise it returns the stored preference if it names
   * a supported type, else the default. For example, mqtt gives MQTT, while c2dm on a pre-Froyo
   * device, default, or any unknown string gives DEFAULT_PUSH_TYPE.
   */
  public PushType getPushType() {
    final PushType type;
    if (!belugaConfig.supportsPushNotifications()) {
      type = PushType.NONE;
    } else {
      String pushTypePref = sharedPreferences.getString("/beluga/diagnostics/push_service", null);
      if (pushTypePref == null) {
        type = DEFAULT_PUSH_TYPE;
      } else if (PUSH_SERVICE_PREF_TYPE_C2DM.equals(pushTypePref) &&
          SUPPORTED_PUSH_TYPES.contains(PushType.C2DM)) {
        type = PushType.C2DM;
      } else if (PUSH_SERVICE_PREF_TYPE_MQTT.equals(pushTypePref) &&
          SUPPORTED_PUSH_TYPES.contains(PushType.MQTT)) {
        type = PushType.MQTT;
      } else {
        type = DEFAULT_PUSH_TYPE;
      }
    }
    return type;
  }

  /**
   * Stops the other transport before starting the chosen one so the two are not left active
   * together; a NONE type matches neither branch and changes nothing.
   */
  private void ensureRegistered() {
    if (belugaConfig.supportsPushNotifications()) {
      PushType pushType = getPushType();
      if (pushType == PushType.C2DM) {
        ensureNoMqtt();
        ensureC2dm();
      } else if (pushType == PushType.MQTT) {
        ensureNoC2dm();
        ensureMqtt();
      }
    }
  }

  private void ensureC2dm() {
    String registrationId = c2dmRegistrar.getRegistrationId();
    // Registers only when no id is stored, so repeated calls from init, onLogin and preference
    // changes do not re-register.
    if (StringUtil.isEmptyOrNull(registrationId)) {
      c2dmRegistrar.register();
    }
  }

  private void ensureNoC2dm() {
    String registrationId = c2dmRegistrar.getRegistrationId();
    // Unregisters only if an id exists, making this a no-op when C2DM was never registered.
    if (!StringUtil.isEmptyOrNull(registrationId)) {
      c2dmRegistrar.unregister();
    }
  }

  private void ensureMqtt() {
    mqttRegistrar.actionStart();
  }

  private void ensureNoMqtt() {
    mqttRegistrar.actionStop();
  }

  /**
   * Unlike ensureRegistered, this ignores config and the preference: on Froyo and later it drops
   * any C2DM registration, and it always stops MQTT and clears its id, so a later onLogin must set
   * up the chosen transport again.
   */
  public void onLogout() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      String registrationId = c2dmRegistrar.getRegistrationId();
      if (!StringUtil.isEmptyOrNull(registrationId)) {
        c2dmRegistrar.unregister();
      }
    }
    mqttRegistrar.actionStop();
    mqttRegistrar.clearRegistrationId();
  }

  public String getC2dmRegistrationId() {
    // Returns null whenever push is disabled in config, even if an id is still stored.
    return !belugaConfig.supportsPushNotifications()
        ? null
        : c2dmRegistrar.getRegistrationId();
  }

  public String getMqttRegistrationId() {
    return !belugaConfig.supportsPushNotifications()
        ? null
        : mqttRegistrar.getRegistrationId();
  }

  public void notifyBadC2dmRegistrationId() {
    if (belugaConfig.supportsPushNotifications()) {
      // After the registrar handles the bad id, ensureRegistered re-applies the current type; if
      // C2DM is selected and no id is reported any longer, a new registration is requested.
      c2dmRegistrar.notifyBadRegistrationId();
      ensureRegistered();
    }
  }

  public void notifyNewUpdate(String msg, String podId, boolean isPartial, JSONObject updateJson) {
    try { 
      // A deserialization failure throws JSONException, caught below, which skips the stitch
      // operation, the notification and the broadcast alike.
      PodUpdate podUpdate = podUpdateDeserializer.deserialize(podId, updateJson);
      PodUpdateWithJson podUpdateWithJson = new PodUpdateWithJson(podUpdate, updateJson.toString());
      
      // Only complete updates start stitch_in_pod_update, carrying the parsed update plus its raw
      // JSON text under podUpdate; partial ones skip it, but both still notify and broadcast.
      if (!isPartial) {
        BelugaServiceOperation operation = createOperation();
        Bundle params = new Bundle();
        params.putParcelable("podUpdate", podUpdateWithJson);
        operation.start("stitch_in_pod_update", params);
      }

      belugaNotificationManager.notifyNewUpdate(msg, podUpdate);
      belugaActivityBroadcaster.broadcastNewPodUpdates(podId);
    } catch (JSONException e) {
      BLog.i(TAG, "JSONException", e);
    }
  }

  public void notifyNewPod(String msg, String podId) {
    belugaNotificationManager.notifyNewPod(msg, podId);
    belugaActivityBroadcaster.broadcastNewPod(podId);
  }

  public void notifyNewUser(String msg) {
    belugaNotificationManager.notifyNewUser(msg);
    
    // Refreshes contacts in the background with an empty parameter bundle before broadcasting the
    // new user.
    BelugaServiceOperation operation = createOperation();
    Bundle params = new Bundle();
    operation.start("get_beluga_contacts", params);
    
    belugaActivityBroadcaster.broadcastNewUser();
  }

  public void forceGetPodsAfterRegistration() {
    // Fetches only when a login cookie exists; without one the call does nothing.
    if (authenticationManager.hasLoginCookie()) {
      FetchPodsParams fetchPodsParams = FetchPodsParams.newBuilder()
          .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
          .setSinceParam(System.currentTimeMillis() * 1000)
          .build();
      Bundle newParams = new Bundle();
      // Stored under fetchPodsParams, the key WebServiceHandler.handleFetchPods reads.
      newParams.putParcelable("fetchPodsParams", fetchPodsParams);
      createOperation().start("fetch_pods", newParams);
    }
  }

  public String getUniqueIdForDevice() {
    return uniqueIdForDevice;
  }

  public String getShortUniqueIdForDevice() {
    // Takes the first 20 characters of the full id, or null if the id could not be computed;
    // substring throws StringIndexOutOfBoundsException if the id is shorter than 20 characters.
    return uniqueIdForDevice != null ? uniqueIdForDevice.substring(0,20) : null;
  }

  private String computeUniqueId() {
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    StringBuilder sb = new StringBuilder();
    // StringBuilder.append writes the text null for a null value, so an unavailable identifier
    // still leaves a string to hash rather than throwing.
    sb.append(wm.getConnectionInfo().getMacAddress());
    sb.append(tm.getDeviceId());
    sb.append(tm.getSimSerialNumber());
    sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

    String s = null;
    try {
      // Either hashing exception leaves s null, which getUniqueIdForDevice then returns and
      // getShortUniqueIdForDevice maps to null.
      s = SHA1HashUtil.makeSHA1Hash(sb.toString());
    } catch (NoSuchAlgorithmException e) {
    } catch (UnsupportedEncodingException e) {
    }
    return s;
  }
  
  /**
   * Each operation gets a listener whose success and failure paths do identical cleanup: reset it,
   * drop it from the operations list and call onActivityDestroyed. The caller must call start on
   * the returned operation; nothing here starts it.
   */
  private BelugaServiceOperation createOperation() {
    final BelugaServiceOperation operation = belugaServiceOperationProvider.get();
    operation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult result) {
        operation.reset();
        operations.remove(operation);
        operation.onActivityDestroyed();
      }
      @Override
      public void onFailed(ServiceException ex) {
        operation.reset();
        operations.remove(operation);
        operation.onActivityDestroyed();
      }
    });
    operations.add(operation);
    return operation;
  }

  /**
   * NONE is returned by getPushType only when config disables push notifications.
   */
  public static enum PushType {
    C2DM,
    MQTT,
    NONE;
  }
}
