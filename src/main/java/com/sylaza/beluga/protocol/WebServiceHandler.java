/*
 * Serves the network-backed service operations: each handler override pulls a typed parcelable out
 * of the incoming Bundle under a fixed key, hands it to one injected request handler, and wraps
 * whatever comes back (or nothing) with OperationResult.forSuccess. The base filter decides which
 * override runs for an operation. This class holds no state beyond the injected handlers, so calls
 * need no particular order. Exceptions from the request handlers are not caught here and propagate
 * through the throws clause. Login is the only method that makes a choice, picking a handler by
 * credential type.
 */
package com.sylaza.beluga.protocol;

import android.os.Bundle;

import com.sylaza.beluga.auth.UserCredentials;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerFilter;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.CreatePodParams;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.DeletePodParams;
import com.sylaza.beluga.server.DeleteUserParams;
import com.sylaza.beluga.server.FetchMoreUpdatesParams;
import com.sylaza.beluga.server.FetchMoreUpdatesResult;
import com.sylaza.beluga.server.FetchPodParams;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.GetNewsResult;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.server.LoginResult;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodResult;
import com.sylaza.beluga.server.ModifyUserParams;
import com.sylaza.beluga.server.ModifyUserResult;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.sylaza.beluga.server.SendUpdateResult;
import com.sylaza.beluga.server.SetUserSettingsParams;
import com.sylaza.beluga.server.ShareImageParams;
import com.sylaza.beluga.server.SignupParams;
import com.google.inject.Inject;

import java.util.List;

/**
 * Handles service operations by passing their parameters to the matching web request handler
 * and returning the results.
 */
public class WebServiceHandler extends AbstractBelugaServiceHandlerFilter {

  /**
   * One collaborator per supported operation, each set once in the constructor and never
   * reassigned; each override below calls one of them, except login, which picks one of two.
   */
  private final SendUpdateHandler sendUpdateHandler;
  private final SetUserImageHandler setUserImageHandler;
  private final CreatePodHandler createPodHandler;
  private final DeleteUserHandler deleteUserHandler;
  private final ModifyPodHandler modifyPodHandler;
  private final FetchPodsHandler fetchPodsHandler;
  private final FetchPodHandler fetchPodHandler;
  private final GetContactsHandler getContactsHandler;
  private final DeletePodHandler deletePodHandler;
  private final FetchMoreUpdatesHandler fetchMoreUpdatesHandler;
  private final FacebookLoginHandler facebookLoginHandler;
  private final BelugaLoginHandler belugaLoginHandler;
  private final LogoutHandler logoutHandler;
  private final SignupHandler signupHandler;
  private final SetUserSettingsHandler setUserSettingsHandler;
  private final SetPodImageHandler setPodImageHandler;
  private final SetContactsHandler setContactsHandler;
  private final ModifyUserHandler modifyUserHandler;
  private final ShareImageHandler shareImageHandler;
  private final BelugaLogUploadHandler belugaLogUploadHandler;
  private final GetNewsHandler getNewsHandler;

  /**
   * Guice fills these by type, so the parameter order, which differs from the field order for
   * getContactsHandler, does not affect wiring; adding an operation means adding a parameter, a
   * field and an assignment here.
   */
  @Inject
  public WebServiceHandler(
      SendUpdateHandler sendUpdateHandler,
      SetUserImageHandler setUserImageHandler,
      CreatePodHandler createPodHandler,
      DeleteUserHandler deleteUserHandler,
      ModifyPodHandler modifyPodHandler,
      FetchPodsHandler fetchPodsHandler,
      FetchPodHandler fetchPodHandler,
      DeletePodHandler deletePodHandler,
      FetchMoreUpdatesHandler fetchMoreUpdatesHandler,
      FacebookLoginHandler facebookLoginHandler,
      GetContactsHandler getContactsHandler,
      BelugaLoginHandler belugaLoginHandler,
      LogoutHandler logoutHandler,
      SignupHandler signupHandler,
      SetUserSettingsHandler setUserSettingsHandler,
      SetPodImageHandler setPodImageHandler,
      SetContactsHandler setContactsHandler,
      ModifyUserHandler modifyUserHandler,
      ShareImageHandler shareImageHandler,
      BelugaLogUploadHandler belugaLogUploadHandler,
      GetNewsHandler getNewsHandler) {
    super("WebServiceHandler");
    this.sendUpdateHandler = sendUpdateHandler;
    this.setUserImageHandler = setUserImageHandler;
    this.createPodHandler = createPodHandler;
    this.deleteUserHandler = deleteUserHandler;
    this.modifyPodHandler = modifyPodHandler;
    this.fetchPodsHandler = fetchPodsHandler;
    this.fetchPodHandler = fetchPodHandler;
    this.getContactsHandler = getContactsHandler;
    this.deletePodHandler = deletePodHandler;
    this.fetchMoreUpdatesHandler = fetchMoreUpdatesHandler;
    this.facebookLoginHandler = facebookLoginHandler;
    this.belugaLoginHandler = belugaLoginHandler;
    this.logoutHandler = logoutHandler;
    this.signupHandler = signupHandler;
    this.setUserSettingsHandler = setUserSettingsHandler;
    this.setPodImageHandler = setPodImageHandler;
    this.setContactsHandler = setContactsHandler;
    this.modifyUserHandler = modifyUserHandler;
    this.shareImageHandler = shareImageHandler;
    this.belugaLogUploadHandler = belugaLogUploadHandler;
    this.getNewsHandler = getNewsHandler;
  }

  @Override
  protected OperationResult handleCreatePod(String operationType, Bundle params,
                                            BelugaServiceHandler unused) throws Exception {
    // getParcelable returns null when the key is absent, so a caller that stored the params under
    // a different key hands null to the request handler; every keyed override here has this same
    // contract.
    CreatePodParams createPodParams =
        params.getParcelable("createPodParams");
    // The handler's result becomes the payload of the success result.
    CreatePodResult result = createPodHandler.handle(createPodParams);
    return OperationResult.forSuccess(result);
   }

  @Override
  protected OperationResult handleDeletePod(String operationType, Bundle params,
                                            BelugaServiceHandler unused) throws Exception {
    DeletePodParams deletePodParams =
        params.getParcelable("deletePodParams");
    // Deletion produces no payload, so success is reported with the no-argument forSuccess once
    // run returns without throwing.
    deletePodHandler.run(deletePodParams);
    return OperationResult.forSuccess();
  }

  @Override
  protected OperationResult handleDeleteUser(String operationType, Bundle params,
                                             BelugaServiceHandler unused) throws Exception {
    DeleteUserParams deleteUserParams =
        params.getParcelable("deleteUserParams");
    // As with pod deletion, only the absence of an exception signals success; nothing returned by
    // the handler is read here.
    deleteUserHandler.handle(deleteUserParams);
    return OperationResult.forSuccess();
  }

  @Override
  protected OperationResult handleFetchPods(String operationType, Bundle params,
                                            BelugaServiceHandler unused) throws Exception {
    // The key must match what the caller stored; PushManager.forceGetPodsAfterRegistration puts
    // its FetchPodsParams under this same key.
    FetchPodsParams fetchPodsParams = params.getParcelable("fetchPodsParams");
    FetchPodsResult result = fetchPodsHandler.handle(fetchPodsParams);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleFetchPod(String operationType, Bundle params,
                                           BelugaServiceHandler unused) throws Exception {
    // Note the singular key, distinct from the fetchPodsParams key used for the list fetch.
    FetchPodParams fetchPodParams = params.getParcelable("fetchPodParams");
    FetchPodResult result = fetchPodHandler.handle(fetchPodParams);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleLoadMoreUpdates(String operationType, Bundle params,
                                                  BelugaServiceHandler unused) throws Exception {
    FetchMoreUpdatesParams fetchMoreUpdatesParams =
        params.getParcelable("fetchMoreUpdatesParams");
    FetchMoreUpdatesResult result =
        fetchMoreUpdatesHandler.handle(fetchMoreUpdatesParams);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleLogin(String operationType, Bundle params,
                                        BelugaServiceHandler unused) throws Exception {
    // A missing credentials entry makes credentials null, and the getType call below then throws
    // NullPointerException before any handler runs.
    UserCredentials credentials = params.getParcelable("credentials");
    final LoginResult result;
    // BELUGA credentials go to belugaLoginHandler and FACEBOOK credentials to
    // facebookLoginHandler; both yield a LoginResult.
    if (credentials.getType() == UserCredentials.Type.BELUGA) {
      result = belugaLoginHandler.run(credentials);
    } else if (credentials.getType() == UserCredentials.Type.FACEBOOK) {
      result = facebookLoginHandler.run(credentials);
    } else {
      // Any other enum value, including one that has no branch here, fails the operation with
      // IllegalArgumentException instead of returning a result.
      throw new IllegalArgumentException("Unknown credentials type " + credentials.getType());
    }
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleLogout(String operationType, Bundle params,
                                         BelugaServiceHandler unused) throws Exception {
    // Logout needs no parameters; the bundle is ignored, and success is reported once the handler
    // returns.
    logoutHandler.run();
    return OperationResult.forSuccess();
  }

  @Override
  protected OperationResult handleModifyPod(String operationType, Bundle params,
                                            BelugaServiceHandler unused) throws Exception {
    ModifyPodParams modifyPodParams = params.getParcelable("modifyPodParams");
    ModifyPodResult result = modifyPodHandler.handle(modifyPodParams);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleModifyUser(String operationType, Bundle params,
                                             BelugaServiceHandler unused) throws Exception {
    // The modify-user path mirrors modify-pod: one parcelable in, and the handler's typed result
    // out as the payload.
    ModifyUserParams modifyUserParams = params.getParcelable("modifyUserParams");
    ModifyUserResult result = modifyUserHandler.handle(modifyUserParams);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleSend(String operationType, Bundle params,
                                       BelugaServiceHandler unused) throws Exception {
    // The outgoing update is read under outgoingUpdate, not a key ending in Params, so callers
    // must use exactly that name.
    OutgoingUpdate update = params.getParcelable("outgoingUpdate");
    SendUpdateResult sendResult = sendUpdateHandler.handle(update);
    return OperationResult.forSuccess(sendResult);
  }

  @Override
  protected OperationResult handleSetContacts(String operationType, Bundle params,
                                              BelugaServiceHandler unused) throws Exception {
    // Contacts arrive as a parcelable array list rather than a single object; a missing key gives
    // null, which is passed to the handler as the contact list.
    List<Contact> contacts = params.getParcelableArrayList("contacts");
    GetOrSetBelugaContactsResult result = setContactsHandler.handle(contacts);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleGetContacts(String operationType, Bundle params,
                                              BelugaServiceHandler unused) throws Exception {
    // Fetching contacts takes no input, so the bundle is not read; it shares the
    // GetOrSetBelugaContactsResult type with handleSetContacts.
    GetOrSetBelugaContactsResult result = getContactsHandler.handle();
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleSetUserImage(String operationType, Bundle params,
                                               BelugaServiceHandler unused) throws Exception {
    // Unlike the keyed overrides, the whole bundle goes to the handler, which reads its own
    // entries; the string it returns is wrapped as the payload.
    String hash = setUserImageHandler.run(params);
    return OperationResult.forSuccess(hash);
  }

  @Override
  protected OperationResult handleSetPodImage(String operationType, Bundle params,
                                              BelugaServiceHandler unused) throws Exception {
    // Same raw-bundle contract as handleSetUserImage, with the returned string as the payload.
    String hash = setPodImageHandler.run(params);
    return OperationResult.forSuccess(hash);
  }

  @Override
  protected OperationResult handleSetUserSettings(String operationType, Bundle params,
                                                  BelugaServiceHandler unused) throws Exception {
    // This key is setUserSettings, without the Params suffix the other keys carry, so callers must
    // store the parcelable under exactly that name.
    SetUserSettingsParams userSettingsParams =
        params.getParcelable("setUserSettings");
    setUserSettingsHandler.run(userSettingsParams);
    return OperationResult.forSuccess();
  }

  @Override
  protected OperationResult handleSignup(String operationType, Bundle params,
                                         BelugaServiceHandler unused) throws Exception {
    SignupParams signupParams = params.getParcelable("signupParams");
    // Signup returns a LoginResult, the same payload type that handleLogin produces.
    LoginResult result = signupHandler.run(signupParams);
    return OperationResult.forSuccess(result);
  }

  @Override
  protected OperationResult handleShareImage(String operationType, Bundle params,
                                             BelugaServiceHandler unused) throws Exception {
    ShareImageParams shareImageParams = params.getParcelable("shareImageParams");
    return OperationResult.forSuccess(shareImageHandler.handle(shareImageParams));
  }

  @Override
  protected OperationResult handleDebugTraceUpload(String operationType, Bundle params,
                                                   BelugaServiceHandler unused) throws Exception {
    // Takes no parameters; success is reported once the upload handler returns without throwing.
    belugaLogUploadHandler.handle();
    return OperationResult.forSuccess();
  }

  @Override
  protected OperationResult handleGetNews(String operationType, Bundle params,
      BelugaServiceHandler unused) throws Exception {
    // Follows the keyed pattern: getNewsParams in, and a GetNewsResult out as the payload.
    GetNewsParams getNewsParams = params.getParcelable("getNewsParams");
    GetNewsResult getNewsResult = getNewsHandler.handle(getNewsParams);
    return OperationResult.forSuccess(getNewsResult);
  }
}
