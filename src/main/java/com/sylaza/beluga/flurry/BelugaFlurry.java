/*
 * Records analytics events through FlurryAgent: each public report method sends one fixed event
 * name from the constants below, some with a map of string parameters. Numbers are sent as decimal
 * strings and booleans as "1" or "0", because every parameter value is a string. The class holds
 * no state, so calls need no order and any instance behaves the same.
 */
package com.sylaza.beluga.flurry;

import android.content.ComponentName;

import com.sylaza.beluga.auth.UserCredentials;
import com.flurry.android.FlurryAgent;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public class BelugaFlurry {

  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

  /**
   * Event names as they appear in the analytics data; each report method below sends exactly one
   * of them.
   */
  public static final String EVENT_HOME_SCREEN = "home_screen";
  public static final String EVENT_LOGIN_SCREEN = "login_screen";
  public static final String EVENT_LOGIN_CLICKED = "login_clicked";
  public static final String EVENT_LOGIN_ATTEMPT = "login_attempt";
  public static final String EVENT_LOGIN_SUCCESS = "login_success";
  public static final String EVENT_LOGIN_NEED_MORE_INFO = "login_need_more_info";
  public static final String EVENT_LOGIN_FAILED = "login_failed";
  public static final String EVENT_SIGNUP_SCREEN = "signup_screen";
  public static final String EVENT_SIGNUP_CLICKED = "signup_clicked";
  public static final String EVENT_SIGNUP_CLICK_FAILED = "signup_click_failed";
  public static final String EVENT_SIGNUP_ATTEMPT = "signup_attempt";
  public static final String EVENT_SIGNUP_SUCCESS = "signup_success";
  public static final String EVENT_SIGNUP_FAILED = "signup_failed";
  public static final String EVENT_POD_LIST = "pod_list";
  public static final String EVENT_POD_VIEW = "pod_view";
  public static final String EVENT_SEND_UPDATE_STARTED = "send_update_started";
  public static final String EVENT_SEND_UPDATE_SUCCESS = "send_update_success";
  /**
   * Constant names and sent strings differ in places, as here and for the send and create
   * failures; the analytics data carries only the string value.
   */
  public static final String EVENT_SEND_UPDATE_TEMPORARY_FAILURE = "send_update_temp_failure";
  public static final String EVENT_SEND_UPDATE_FAILURE = "send_update_failed";
  public static final String EVENT_CREATE_POD_SCREEN = "create_pod_screen";
  public static final String EVENT_CREATE_POD_CLICKED = "create_pod_clicked";
  public static final String EVENT_CREATE_POD_SUCCESS = "create_pod_success";
  public static final String EVENT_CREATE_POD_FAILED = "create_pod_failed";
  public static final String EVENT_DELETE_POD = "delete_pod";
  public static final String EVENT_REMOVE_MEMBER = "remove_member";
  public static final String EVENT_LEAVE_POD = "leave_pod";
  public static final String EVENT_HTTP_REQUEST_SUCCESSFUL = "http_success";
  public static final String EVENT_HTTP_CLIENT_ERROR = "http_client_error";
  public static final String EVENT_HTTP_SERVER_ERROR = "http_server_error";
  public static final String EVENT_C2DM_REGISTRATION_ATTEMPT = "c2dm_attempt";
  public static final String EVENT_C2DM_REGISTERED = "c2dm_registered";
  public static final String EVENT_C2DM_REGISTRATION_ERROR = "c2dm_registration_error";
  public static final String EVENT_C2DM_UNREGISTERED = "c2dm_unregistered";
  public static final String EVENT_C2DM_MESSAGE = "c2dm_message";
  public static final String EVENT_C2DM_MESSAGE_IGNORED = "c2dm_message_ignored";
  public static final String EVENT_MERGE_CONTACTS_FAILURE = "merge_contacts_failed";
  public static final String EVENT_MERGE_CONTACTS_RESULT = "merge_contacts_result";
  public static final String EVENT_PHONE_CONTACTS_STATS = "phone_contacts_status";
  public static final String EVENT_START_EMAIL_INVITE = "invite_email_start";
  public static final String EVENT_START_SMS_INVITE = "invite_sms_start";
  public static final String EVENT_START_FACEBOOK_WALL_INVITE = "invite_facebook_start";
  public static final String EVENT_SENT_FACEBOOK_WALL_INVITE = "invite_facebook_sent";
  public static final String EVENT_START_FACEBOOK_IMAGE_POST = "facebook_post_image_start";
  public static final String EVENT_SENT_FACEBOOK_IMAGE_POST = "facebook_post_image_sent";
  public static final String EVENT_FB_LOGIN_CLICKED = "fb_login_clicked";
  public static final String EVENT_FB_GOT_TOKEN_SUCCESS = "fb_token_success";
  public static final String EVENT_FB_GOT_TOKEN_FAILURE = "fb_token_failed";
  public static final String EVENT_FB_GOT_TOKEN_CANCELLED = "fb_token_cancelled";

  /**
   * Events without parameters map one method to one constant through the single-argument onEvent.
   */
  public void reportHomeScreenEvent() {
    FlurryAgent.onEvent(EVENT_HOME_SCREEN);
  }

  public void reportLoginScreenEvent() {
    FlurryAgent.onEvent(EVENT_LOGIN_SCREEN);
  }

  public void reportFacebookLoginClicked() {
    FlurryAgent.onEvent(EVENT_FB_LOGIN_CLICKED);
  }

  public void reportFacebookGotTokenSuccess() {
    FlurryAgent.onEvent(EVENT_FB_GOT_TOKEN_SUCCESS);
  }

  public void reportFacebookGotTokenFailure() {
    FlurryAgent.onEvent(EVENT_FB_GOT_TOKEN_FAILURE);
  }

  public void reportFacebookGotTokenCancelled() {
    FlurryAgent.onEvent(EVENT_FB_GOT_TOKEN_CANCELLED);
  }

  public void reportLoginClicked() {
    FlurryAgent.onEvent(EVENT_LOGIN_CLICKED);
  }

  public void reportLoginAttempt(UserCredentials.Type credentialsType) {
    // The enum's name() becomes the credentials_type value, so a null type throws
    // NullPointerException before anything is sent.
    Map<String, String> params =
        Collections.singletonMap("credentials_type", credentialsType.name());
    FlurryAgent.onEvent(EVENT_LOGIN_ATTEMPT, params);
  }

  public void reportLoginSuccess() {
    FlurryAgent.onEvent(EVENT_LOGIN_SUCCESS);
  }

  public void reportLoginNeedMoreInfo() {
    FlurryAgent.onEvent(EVENT_LOGIN_NEED_MORE_INFO);
  }

  public void reportLoginFailed() {
    FlurryAgent.onEvent(EVENT_LOGIN_FAILED);
  }

  public void reportSignupScreen() {
    FlurryAgent.onEvent(EVENT_SIGNUP_SCREEN);
  }

  public void reportSignupClicked() {
    FlurryAgent.onEvent(EVENT_SIGNUP_CLICKED);
  }

  public void reportSignupClickedFailed(String reason) {
    // Collections.singletonMap builds an immutable one-entry map; the reason string is passed as
    // given.
    Map<String, String> params = Collections.singletonMap("reason", reason);
    FlurryAgent.onEvent(EVENT_SIGNUP_CLICK_FAILED, params);
  }

  public void reportSignupAttempt() {
    FlurryAgent.onEvent(EVENT_SIGNUP_ATTEMPT);
  }

  public void reportSignupSuccess() {
    FlurryAgent.onEvent(EVENT_SIGNUP_SUCCESS);
  }

  public void reportSignupFailed() {
    FlurryAgent.onEvent(EVENT_SIGNUP_FAILED);
  }

  public void reportPodListEvent(
      int totalPods, int totalContacts, int unreadPods, boolean stillLoadingPods,
      boolean stillLoadingContacts) {
    // Guava's Maps.newHashMap gives a mutable map, which is needed here because several entries
    // are added one by one. Example: reportPodListEvent(12, 40, 3, true, false) sends total_pods
    // "12", total_contacts "40", unread_pods "3", still_loading_pods "1" and
    // still_loading_contacts "0".
    Map<String, String> params = Maps.newHashMap();
    params.put("total_pods", Integer.toString(totalPods));
    params.put("total_contacts", Integer.toString(totalContacts));
    params.put("unread_pods", Integer.toString(unreadPods));
    params.put("still_loading_pods", stillLoadingPods ? "1" : "0");
    params.put("still_loading_contacts", stillLoadingContacts ? "1" : "0");

    FlurryAgent.onEvent(EVENT_POD_LIST, params);
  }

  public void reportPodViewEvent(int totalUpdates, int totalUpdatesLoaded) {
    Map<String, String> params = Maps.newHashMap();
    params.put("total_updates", Integer.toString(totalUpdates));
    params.put("total_updates_loaded", Integer.toString(totalUpdatesLoaded));

    FlurryAgent.onEvent(EVENT_POD_VIEW, params);
  }

  /**
   * Only the message length is sent, not its text; a 57-character message with an image and no
   * location gives msg_length "57", has_image "1", has_location "0".
   */
  public void reportSendUpdateStarted(int msgLength, boolean hasImage, boolean withLocation) {
    Map<String, String> params = Maps.newHashMap();
    params.put("msg_length", Integer.toString(msgLength));
    params.put("has_image", hasImage ? "1" : "0");
    params.put("has_location", withLocation ? "1" : "0");
    FlurryAgent.onEvent(EVENT_SEND_UPDATE_STARTED, params);
  }

  public void reportSendUpdateSuccess() {
    FlurryAgent.onEvent(EVENT_SEND_UPDATE_SUCCESS);
  }

  public void reportSendUpdateTemporaryFailure() {
    FlurryAgent.onEvent(EVENT_SEND_UPDATE_TEMPORARY_FAILURE);
  }

  public void reportSendUpdateFailure() {
    FlurryAgent.onEvent(EVENT_SEND_UPDATE_FAILURE);
  }

  public void reportNewPodScreen() {
    FlurryAgent.onEvent(EVENT_CREATE_POD_SCREEN);
  }

  public void reportCreatePodClicked(int numIdentifiersPicked) {
    // The number of picked identifiers goes in num_idents as a decimal string.
    Map<String, String> params =
        Collections.singletonMap("num_idents", Integer.toString(numIdentifiersPicked));
    FlurryAgent.onEvent(EVENT_CREATE_POD_CLICKED, params);
  }

  public void reportCreatePodSuccess() {
    FlurryAgent.onEvent(EVENT_CREATE_POD_SUCCESS);
  }

  public void reportCreatePodFailure(boolean justSend) {
    // The justSend flag is reported under the key partial.
    Map<String, String> params =
        Collections.singletonMap("partial", justSend ? "1" : "0");
    FlurryAgent.onEvent(EVENT_CREATE_POD_FAILED, params);
  }

  public void reportDeletePod() {
    FlurryAgent.onEvent(EVENT_DELETE_POD);
  }

  public void reportRemoveMember() {
    FlurryAgent.onEvent(EVENT_REMOVE_MEMBER);
  }

  public void reportLeavePod() {
    FlurryAgent.onEvent(EVENT_LEAVE_POD);
  }

  /**
   * Elapsed time is in milliseconds as passed in; a request taking 350 ms with status 200 sends
   * elapsed "350" and status_code "200", plus the caller's label as type.
   */
  public void reportSuccessfulHttpRequest(String reqType, long elapsedMs, int statusCode) {
    Map<String, String> params = Maps.newHashMap();
    params.put("type", reqType);
    params.put("elapsed", Long.toString(elapsedMs));
    params.put("status_code", Integer.toString(statusCode));
    FlurryAgent.onEvent(EVENT_HTTP_REQUEST_SUCCESSFUL, params);
  }

  /**
   * Coarse cause of a client-side HTTP failure; reportClientErrorHttpRequest sends the constant's
   * name.
   */
  public enum HttpRequestFailureReason {
    IO_EXCEPTION,
    OTHER_EXCEPTION,
    OTHER
  }

  public void reportClientErrorHttpRequest(
      String reqType, long elapsedMs, HttpRequestFailureReason reason, Throwable e) {
    Map<String, String> params = Maps.newHashMap();
    params.put("type", reqType);
    params.put("elapsed", Long.toString(elapsedMs));
    // The enum does not override toString, so this is the constant name, for example IO_EXCEPTION.
    params.put("reason", reason.toString());
    // The ex parameter is added only when a throwable is given, and holds just its simple class
    // name, such as SocketTimeoutException, without message or stack.
    if (e != null) {
      params.put("ex", e.getClass().getSimpleName());
    }
    FlurryAgent.onEvent(EVENT_HTTP_CLIENT_ERROR, params);
  }

  /**
   * Uses the same type, elapsed and status_code keys as the success report, so both events can be
   * compared by request type and status.
   */
  public void reportServerErrorHttpRequest(String reqType, long elapsedMs, int statusCode) {
    Map<String, String> params = Maps.newHashMap();
    params.put("type", reqType);
    params.put("elapsed", Long.toString(elapsedMs));
    params.put("status_code", Integer.toString(statusCode));
    FlurryAgent.onEvent(EVENT_HTTP_SERVER_ERROR, params);
  }

  public void reportC2dmRegistrationAttempt(ComponentName componentName) {
    // A null component name is reported as the value "failed" instead of throwing.
    FlurryAgent.onEvent(EVENT_C2DM_REGISTRATION_ATTEMPT,
                        Collections.singletonMap("component", componentName != null ?
                            componentName.toShortString() : "failed"));
  }

  public void reportC2dmRegistered() {
    // An explicit empty map is passed here, where the other parameterless events use the
    // single-argument onEvent.
    FlurryAgent.onEvent(EVENT_C2DM_REGISTERED, Collections.<String,String>emptyMap());
  }

  public void reportC2dmRegistrationError(String errorId) {
    FlurryAgent.onEvent(EVENT_C2DM_REGISTRATION_ERROR,
                        Collections.singletonMap("error_id", errorId));
  }

  public void reportC2dmUnregistered() {
    FlurryAgent.onEvent(EVENT_C2DM_UNREGISTERED, Collections.<String,String>emptyMap());
  }

  public void reportC2dmMessage(String type) {
    // The message type is the only parameter.
    FlurryAgent.onEvent(EVENT_C2DM_MESSAGE, Collections.singletonMap("type", type));
  }

  public void reportC2dmMessageIgnored(String type, String ignoreReason) {
    // Both the message type and the reason it was ignored are sent, so ignored messages can be
    // broken down by type.
    Map<String, String> params = Maps.newHashMap();
    params.put("type", type);
    params.put("reason", ignoreReason);
    FlurryAgent.onEvent(EVENT_C2DM_MESSAGE_IGNORED, params);
  }

  public void reportMergeContactsContactsFailure(String reason) {
    Map<String, String> params =  Collections.singletonMap("reason", reason);
    FlurryAgent.onEvent(EVENT_MERGE_CONTACTS_FAILURE, params);
  }

  /**
   * Reports counts from both contact sources and the time each took; 120 phone contacts in 800 ms
   * and 15 app contacts in 250 ms give num_phone_contacts "120", phone_elapsed_ms "800",
   * num_beluga_contacts "15", beluga_elapsed_ms "250".
   */
  public void reportMergeContactsResult(
      int numPhoneContacts, int numBelugaContacts, long phoneMs, long belugaMs) {
    Map<String, String> params = Maps.newHashMap();
    params.put("num_phone_contacts", Integer.toString(numPhoneContacts));
    params.put("num_beluga_contacts", Integer.toString(numBelugaContacts));
    params.put("phone_elapsed_ms", Long.toString(phoneMs));
    params.put("beluga_elapsed_ms", Long.toString(belugaMs));
    FlurryAgent.onEvent(EVENT_MERGE_CONTACTS_RESULT, params);
  }

  /**
   * Shares the num_phone_contacts key with the merge result, but under a different event name.
   */
  public void reportPhoneContactsStats(int numContacts, int numVisibleContacts) {
    Map<String, String> params = Maps.newHashMap();
    params.put("num_phone_contacts", Integer.toString(numContacts));
    params.put("num_phone_contacts_visible", Integer.toString(numVisibleContacts));
    FlurryAgent.onEvent(EVENT_PHONE_CONTACTS_STATS, params);
  }

  /**
   * Invite and image-post events come in start and sent pairs; the Facebook wall operations report
   * the sent half from their onCompleted hooks, after the feed dialog completes.
   */
  public void reportStartEmailInvite() {
    FlurryAgent.onEvent(EVENT_START_EMAIL_INVITE);
  }

  public void reportStartSmsInvite() {
    FlurryAgent.onEvent(EVENT_START_SMS_INVITE);
  }

  public void reportStartFacebookInvite() {
    FlurryAgent.onEvent(EVENT_START_FACEBOOK_WALL_INVITE);
  }

  public void reportSentFacebookInvite() {
    FlurryAgent.onEvent(EVENT_SENT_FACEBOOK_WALL_INVITE);
  }

  public void reportStartFacebookImagePost() {
    FlurryAgent.onEvent(EVENT_START_FACEBOOK_IMAGE_POST);
  }

  public void reportSentFacebookImagePost() {
    FlurryAgent.onEvent(EVENT_SENT_FACEBOOK_IMAGE_POST);
  }
}
