/*
 * Sits in a chain of service handlers in front of the next handler. It answers pod-list,
 * single-pod and merged-contacts requests from in-memory caches when the requested freshness
 * allows. Otherwise it delegates and writes the response into the pods, users and contacts caches.
 * Write operations (create, delete, modify, send, login, logout, signup, image changes) call the
 * next handler first and then copy the server's result into the caches, so if that call throws,
 * the caches are left untouched. Login and signup also store credentials and the session cookie
 * through the auth preferences.
 */
package com.sylaza.beluga.cache;

import android.os.Bundle;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.auth.UserCredentials;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdatesCollection;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserBuilder;
import com.sylaza.beluga.prefs.UserSettingPrefsSynchronizer;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerFilter;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.CreatePodParams;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.DeletePodParams;
import com.sylaza.beluga.server.FetchPodParams;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.GetNewsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.LoginResult;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodResult;
import com.sylaza.beluga.server.ModifyUserResult;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.sylaza.beluga.server.SendUpdateResult;
import com.sylaza.beluga.server.SignupParams;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.List;

/**
 * A {@link BelugaServiceHandler} which uses caching to generate server responses where possible.
 */
public class CacheServiceHandler extends AbstractBelugaServiceHandlerFilter {

  private final PodsCache podsCache;
  private final UsersCache usersCache;
  private final ContactsCache contactsCache;
  private final NewsCache newsCache;
  private final AuthPrefsUtil authPrefsUtil;
  private final UserSettingPrefsSynchronizer userSettingPrefsSynchronizer;

  @Inject
  public CacheServiceHandler(PodsCache podsCache, UsersCache usersCache,
      ContactsCache contactsCache, NewsCache newsCache, AuthPrefsUtil authPrefsUtil,
      UserSettingPrefsSynchronizer userSettingPrefsSynchronizer) {
    super("CacheServiceHandler");
    this.podsCache = podsCache;
    this.usersCache = usersCache;
    this.contactsCache = contactsCache;
    this.newsCache = newsCache;
    this.authPrefsUtil = authPrefsUtil;
    this.userSettingPrefsSynchronizer = userSettingPrefsSynchronizer;
  }

  @Override
  protected OperationResult handleCreatePod(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    CreatePodParams createPodParams =
        (CreatePodParams)operationParams.getParcelable("createPodParams");
    // Delegate first, so that the pod, users and first update are cached only after the next
    // handler has returned a result.
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    CreatePodResult createPodResult = (CreatePodResult)result.getResultDataParcelable();
    PodSummary podSummary = createPodResult.getPodSummaryWithJson().getPodSummary();
    podsCache.setPodSummary(podSummary);
    usersCache.updateUsers(createPodResult.getUsers());
    // A first update, when present, becomes a one-item update collection for the new pod. With
    // both the summary and the updates cached, a later fetchPod with STALE_DATA_OKAY can be
    // answered from the cache.
    if (createPodResult.getFirstUpdate() != null) {
      podsCache.setPodUpdates(new PodUpdatesCollection(podSummary.getId(),
          ImmutableList.of(createPodResult.getFirstUpdate().getItem())));
    }
    // Merged contacts cached before this pod existed are dropped, so the next merged-contacts
    // request goes to the next handler.
    contactsCache.clearCache();
    return result;
  }

  @Override
  protected OperationResult handleDeletePod(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    DeletePodParams deletePodParams =
        (DeletePodParams)operationParams.getParcelable("deletePodParams");
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    // The pod is removed from the cache only after the delete has gone through the next handler
    // without an exception.
    podsCache.updateAfterDeleteOrLeavePod(deletePodParams.getPodId());
    return result;
  }

  @Override
  protected OperationResult handleFetchPods(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    FetchPodsParams fetchPodsParams =
        (FetchPodsParams)operationParams.getParcelable("fetchPodsParams");

    OperationResult result;
    // With a non-empty filter the response is neither served from the cache nor stored in it,
    // because a filtered list says nothing about which pods are cached.
    if (!StringUtil.isEmptyOrNull(fetchPodsParams.getFilterString())) {
      // If pods are filtered by a string, we don't know what's been loaded to the cache. Just
      // delegate.
      result = nextHandler.handleOperation(intentAction, operationParams);
    } else {
      DataFreshnessParam dataFreshnessParam = fetchPodsParams.getDataFreshness();
      boolean canServeFromCache = false;
      // Only these two freshness values may use the cache. Any other value leaves
      // canServeFromCache false and always goes to the next handler.
      switch (dataFreshnessParam) {
        case STALE_DATA_OKAY:
          canServeFromCache = podsCache.arePodSummariesLoaded();
          break;
        case PREFER_CACHE_IF_UP_TO_DATE:
          canServeFromCache = podsCache.arePodSummariesUpToDate();
          break;
        default:
          break;
      }
      if (canServeFromCache) {
        // Construct a response from the cache.
        ImmutableList<PodSummary> podSummaries = podsCache.getPodSummaries();
        ImmutableList<User> users = ImmutableList.copyOf(usersCache.getUsers());
        // Freshness is checked again here. With STALE_DATA_OKAY, a loaded but outdated cache still
        // answers, but is reported as FROM_CACHE_STALE.
        DataFreshnessResult freshnessResult = podsCache.arePodSummariesUpToDate() ?
            DataFreshnessResult.FROM_CACHE_UP_TO_DATE : DataFreshnessResult.FROM_CACHE_STALE;
        ItemWithJsonList<PodSummaryWithJson, PodSummary> podSummaryList =
            ItemWithJsonList.forItems(podSummaries);
        ItemWithJsonList<UserWithJson, User> userList = ItemWithJsonList.forItems(users);
        FetchPodsResult fetchPodsResult =
            new FetchPodsResult(freshnessResult, podSummaryList, userList, ImmutableList.of(),
                false, -1, -1);
        result = OperationResult.forSuccess(fetchPodsResult);
      } else {
        // The cache is stale or empty. Load from the next handler.
        result = nextHandler.handleOperation(intentAction, operationParams);
        // Store pods and users from this response into the cache.
        FetchPodsResult fetchPodsResult = (FetchPodsResult)(result.getResultDataParcelable());
        List<PodSummary> podSummaries = fetchPodsResult.getPodSummaries();
        List<User> users = fetchPodsResult.getUsers();
        // On this delegated path the server's users and summaries are stored, merged contacts are
        // dropped, and the settings synchronizer is told that summaries were loaded. None of these
        // happen on a cache hit.
        usersCache.updateUsers(users);
        podsCache.setPodSummaries(podSummaries, false);
        contactsCache.clearCache();
        userSettingPrefsSynchronizer.handlePodSummariesLoaded();
      }
    }
    return result;
  }

  @Override
  protected OperationResult handleFetchPod(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    FetchPodParams fetchPodParamIn =
        (FetchPodParams)operationParams.getParcelable("fetchPodParams");
    DataFreshnessParam dataFreshnessParam = fetchPodParamIn.getDataFreshness();
    String podId = fetchPodParamIn.getPodId();
    // Both lookups may return null when the pod has not been cached.
    PodSummary podSummary = podsCache.getPodSummaryById(podId);
    PodUpdatesCollection podUpdates = podsCache.getPodUpdatesByPodId(podId);

    boolean canServeFromCache = false;
    switch (dataFreshnessParam) {
      case STALE_DATA_OKAY:
        // A cached summary alone is not enough. The updates must also be cached, because the
        // response needs both.
        canServeFromCache = (podSummary != null && podUpdates != null);
        break;
      case PREFER_CACHE_IF_UP_TO_DATE:
        // The cache-hit branch dereferences podSummary and podUpdates without a null check. So
        // this path depends on isPodUpToDate being true only when both are cached.
        canServeFromCache = podsCache.isPodUpToDate(podId);
        break;
      default:
        break;
    }

    FetchPodParams fetchPodParamOut = fetchPodParamIn;
    // -1 means no last-read index is recorded. For example, if the cache reports 7, the outgoing
    // params copy every field of the incoming ones, with updateLastRead set to true and index 7.
    // They are written back into the same bundle, which the next handler receives on the delegated
    // branch.
    if(podsCache.getLastReadIndex(podId) != -1) {
      fetchPodParamOut = FetchPodParams.newBuilder()
          .setFrom(fetchPodParamIn)
          .setUpdateLastRead(true)
          .setUpdateLastReadIndex(podsCache.getLastReadIndex(podId))
          .build();
      operationParams.putParcelable("fetchPodParams", fetchPodParamOut);
    }

    OperationResult result;
    if (canServeFromCache) {
      // Get all members of the pod, including deleted members.
      ImmutableList.Builder<User> userBuilder = ImmutableList.builder();
      // Every member, deleted ones included, is looked up by id. ImmutableList.Builder rejects
      // null, so a member missing from the users cache makes this throw NullPointerException.
      for (PodMember member : podSummary.getMembersAndDeletedMembers()) {
        User user = usersCache.getUserById(member.getUserId());
        userBuilder.add(user);
      }
      DataFreshnessResult freshnessResult = podsCache.isPodUpToDate(podId) ?
          DataFreshnessResult.FROM_CACHE_UP_TO_DATE : DataFreshnessResult.FROM_CACHE_STALE;
      ItemWithJsonList<UserWithJson, User> userList =
          ItemWithJsonList.forItems(userBuilder.build());
      ItemWithJsonList<PodUpdateWithJson, PodUpdate> podUpdateList =
          ItemWithJsonList.forItems(podUpdates.getUpdates());
      result = OperationResult.forSuccess(
          new FetchPodResult(freshnessResult, new PodSummaryWithJson(podSummary, null),
              podUpdateList, userList, -1, -1));
    } else {
      // A miss is delegated with the bundle, which may hold the rewritten params from above.
      result = nextHandler.handleOperation(intentAction, operationParams);
      // Store pods and users from this response into the cache
      FetchPodResult fetchPodResult = (FetchPodResult)result.getResultDataParcelable();
      podSummary = fetchPodResult.getPodSummary();
      ImmutableList<PodUpdate> updates = fetchPodResult.getUpdates();
      ImmutableList<User> users = fetchPodResult.getUsers();

      // Cache results
      usersCache.updateUsers(users);
      contactsCache.clearCache();
      // The fetched summary and updates replace what the cache held for this pod. The updates are
      // keyed by the requested podId.
      podsCache.setPodSummary(podSummary);
      podsCache.setPodUpdates(new PodUpdatesCollection(podId, updates));
    }

    return result;
  }

  @Override
  protected OperationResult handleLogin(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    UserCredentials userCredentials =
        (UserCredentials)operationParams.getParcelable("credentials");
    // Credentials and cookie are saved only after the next handler returns a login result.
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    LoginResult loginResult = (LoginResult)result.getResultDataParcelable();

    // Only the two credential types handled here are saved. Any other type leaves the stored
    // credentials unchanged.
    if (userCredentials.getType() == UserCredentials.Type.BELUGA) {
      authPrefsUtil.saveBelugaCredentials(userCredentials.getBelugaCredentials());
    } else if (userCredentials.getType() == UserCredentials.Type.FACEBOOK) {
      authPrefsUtil.saveFacebookCredentials(userCredentials.getFacebookCredentials());
    }

    // The cookie is saved only when the server returned one. The logged-in user is cached as "me"
    // in either case.
    if (loginResult.getUserCookie() != null) {
      authPrefsUtil.saveUserCookie(loginResult.getUserCookie().toCookie());
    }
    usersCache.setMe(loginResult.getUser());

    return result;
  }

  @Override
  protected OperationResult handleLogout(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    // The pods, users and contacts caches are cleared after logging out through the next handler.
    // The news cache and the auth preferences are not touched here.
    podsCache.clearAll();
    usersCache.clearAll();
    contactsCache.clearCache();
    return result;
  }

  @Override
  protected OperationResult handleModifyPod(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    ModifyPodParams modifyPodParams =
        (ModifyPodParams)operationParams.getParcelable("modifyPodParams");
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    ModifyPodResult modifyPodResult = (ModifyPodResult)result.getResultDataParcelable();

    PodSummary podSummaryResult = modifyPodResult.getPodSummaryWithJson().getPodSummary();
    // If the result carries no summary, neither the pod nor the users are updated in the cache.
    if (podSummaryResult != null) {
      // This depends on a "me" user already being cached, for example by login or signup.
      // Otherwise getMe() yields null and this line throws.
      String meId = usersCache.getMe().getId();

      // Example: if the user ids to remove include our own id, the pod is dropped from the cache
      // as if it had been left, instead of storing its new summary.
      if (modifyPodParams.hasUserIdsToRemove() &&
          modifyPodParams.getUserIdsToRemove().contains(meId)) {
        // We removed ourselves from a pod, so remove it from the cache
        podsCache.updateAfterDeleteOrLeavePod(modifyPodParams.getPodId());
      } else {
        podsCache.setPodSummary(podSummaryResult);
      }
      usersCache.updateUsers(modifyPodResult.getUsers());
    }
    return result;
  }

  @Override
  protected OperationResult handleModifyUser(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    ModifyUserResult modifyUserResult = (ModifyUserResult)result.getResultDataParcelable();
    // The server's copy of our user replaces the cached "me" user.
    usersCache.setMe(modifyUserResult.getUser());

    return result;
  }

  @Override
  protected OperationResult handleSend(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    SendUpdateResult sendUpdateResult = (SendUpdateResult)result.getResultDataParcelable();
    PodUpdateWithJson podUpdateWithJsonResult = sendUpdateResult.getPodUpdateWithJson();

    // The pod update that the server returned for the send is handed to the pods cache.
    podsCache.handleUpdateOnSend(podUpdateWithJsonResult.getPodUpdate());

    return result;
  }

  @Override
  protected OperationResult handleSetUserImage(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    // The server returns the new image hash as a string. "Me" is rebuilt from the cached user with
    // only that hash changed, which again depends on "me" being cached.
    String responseImageHash = result.getResultDataString();
    User meUser = usersCache.getMe();
    User newUser = new UserBuilder().setFrom(meUser).setImageHash(responseImageHash).build();
    usersCache.setMe(newUser);

    return result;
  }

  @Override
  protected OperationResult handleSetPodImage(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);

    // The pod id comes from the bundle, not from the result. If the pod is not cached, the new
    // hash is not stored here, and a later fetch from the next handler brings it in.
    String podId = operationParams.getString("podId");
    PodSummary podSummaryCached = podsCache.getPodSummaryById(podId);
    String imageHash = result.getResultDataString();

    if (podSummaryCached != null) {
      PodSummary podSummaryNew =
          PodSummary.newBuilder().setFrom(podSummaryCached).setImageHash(imageHash).build();
      podsCache.setPodSummary(podSummaryNew);
    }

    return result;
  }

  @Override
  protected OperationResult handleSignup(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    SignupParams signupParams =
        (SignupParams)operationParams.getParcelable("signupParams");
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    // Unlike login, signup always saves Beluga-type credentials, taken from the request params
    // rather than from the result, and only after the next handler succeeded.
    authPrefsUtil.saveBelugaCredentials(signupParams.getCredentials());
    LoginResult loginResult = (LoginResult)result.getResultDataParcelable();
    if (loginResult.getUserCookie() != null) {
      authPrefsUtil.saveUserCookie(loginResult.getUserCookie().toCookie());
    }
    usersCache.setMe(loginResult.getUser());
    return result;
  }

  @Override
  protected OperationResult handleSetContacts(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    // The contacts cache is cleared before delegating, so it is invalidated even if the next
    // handler throws.
    contactsCache.clearCache();
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    return result;
  }

  @Override
  protected OperationResult handleGetMergedContacts(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    GetMergedContactsParams getMergedContactsParams =
        (GetMergedContactsParams)operationParams.getParcelable(
            "getMergedContactsParams");
    // A hit returns without calling the next handler. Entries are held by soft references, so a
    // result reclaimed by the garbage collector reads as null and falls through to the next
    // handler.
    GetContactsResult mergedContactsResult =
        contactsCache.getCachedMergedResult(getMergedContactsParams);
    if (mergedContactsResult != null) {
      return OperationResult.forSuccess(mergedContactsResult);
    }
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    mergedContactsResult = (GetContactsResult)result.getResultDataParcelable();
    // The result is stored under the params object as its key, so a later request hits only if its
    // params are equal by equals and hashCode.
    contactsCache.cacheMergedContacts(getMergedContactsParams, mergedContactsResult);
    return result;
  }

  @Override
  protected OperationResult handleStitchInPodUpdate(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    PodUpdateWithJson newUpdateWithJson =
        (PodUpdateWithJson)operationParams.getParcelable("podUpdate");
    PodUpdate newUpdate = newUpdateWithJson.getPodUpdate();

    // The update is applied to the cache before delegating, so it is already in the cache even if
    // the next handler then throws.
    podsCache.handleUpdateFromNotification(newUpdate);
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    return result;
  }

  @Override
  protected OperationResult handleGetNews(String intentAction, Bundle operationParams,
      BelugaServiceHandler nextHandler) throws Exception {
    GetNewsParams getNewsParams =
        (GetNewsParams)operationParams.getParcelable("getNewsParams");

    // News is always fetched from the next handler. This handler only stores the returned items
    // and never answers from the news cache.
    OperationResult result = nextHandler.handleOperation(intentAction, operationParams);
    GetNewsResult getNewsResult = (GetNewsResult)result.getResultDataParcelable();
    newsCache.setNewsItems(getNewsResult.getNewsItems());
    return result;
  }
}
