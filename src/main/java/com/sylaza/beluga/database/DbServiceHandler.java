/*
 * Sits in a chain of service handlers and keeps a local SQLite cache of pods, updates, users,
 * contacts and news, answering some operations from that cache and passing the rest to the next
 * handler. Each write-style operation (create, delete, modify, send, login, image uploads,
 * contacts) calls next first and then mirrors the returned data into the database, so an exception
 * from next leaves the cache untouched. Pod-list and news reads choose between cache and server
 * from the requested DataFreshnessParam, the cached freshness flag and the age of the cached
 * client timestamp, and use the cached server timestamp to request incremental data. Single-pod
 * fetches combine cached updates with newer and older ones fetched from next. Inserts that touch
 * several tables are grouped in transactions on the shared SQLiteDatabase. Search, the
 * all-contacts listing and stitching in a single pod update are answered from the database alone.
 */
package com.sylaza.beluga.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.debug.Tracer;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdatesCollection;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserBuilder;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerFilter;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.DeletePodParams;
import com.sylaza.beluga.server.FetchMoreUpdatesParams;
import com.sylaza.beluga.server.FetchMoreUpdatesResult;
import com.sylaza.beluga.server.FetchPodParams;
import com.sylaza.beluga.server.FetchPodParamsBuilder;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.GetNewsResult;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.LoginResult;
import com.sylaza.beluga.server.ModifyPodParams;
import com.sylaza.beluga.server.ModifyPodResult;
import com.sylaza.beluga.server.ModifyUserResult;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.sylaza.beluga.server.SendUpdateResult;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Database caching layer. Responses from the remote service are cached in a
 * local sqlite db, and requests are served from that cache when the cached
 * data is fresh enough.
 */
public class DbServiceHandler extends AbstractBelugaServiceHandlerFilter {
  /**
   * Age limit for using cached pod lists, news and pods: 60 * 60 * 1000 = 3,600,000 ms. Cached
   * client times are kept in microseconds, so every comparison divides them by 1000 first; a
   * client time written 30 minutes ago gives 1,800,000 ms, which is under this limit.
   */
  private static final long OLD_DATA_SOFT_MS = 60 * 60 * 1000; // 1 hour
  /**
   * Past this age (12 * 60 * 60 * 1000 = 43,200,000 ms) pod-list and news fetches drop the
   * incremental request and send -1 as the since value; a cache written 13 hours ago gives
   * 46,800,000 ms and fails the check.
   */
  private static final long OLD_DATA_HARD_MS = 12 * 60 * 60 * 1000; // 12 hours
  
  private String TAG = "DbServiceHandler";
  
  /**
   * Source of the signed-in user, read in handleModifyPod and handleSetUserImage; this class only
   * reads it, so a changed user is written to the database alone.
   */
  private final DataCache dataCache;
  private final DbFetchPodsHandler dbFetchPodsHandler;
  private final DbInsertPodsHandler dbInsertPodsHandler;
  private final DbFetchPodHandler dbFetchPodHandler;
  private final DbInsertPodHandler dbInsertPodHandler;
  private final DbInsertUsersHandler dbInsertUsersHandler;
  private final DbFetchUsersHandler dbFetchUsersHandler;
  private final DbNewsHandler dbNewsHandler;
  private final UserDeserializer userDeserializer;
  private final PodSummaryDeserializer podSummaryDeserializer;
  /**
   * Transactions begun on this connection group several insert-handler calls;
   * setTransactionSuccessful runs only after every call in the block returns, so an exception
   * reaches endTransaction without the success mark and the transaction's writes on this
   * connection are rolled back.
   */
  private final SQLiteDatabase database;
  /**
   * Key-value store that holds the contact sync timestamps under the "/sync/..." keys.
   */
  private final DbPropertyUtil dbPropertyUtil;

  /**
   * Guice supplies every collaborator; the constructor only stores them and reads or writes
   * nothing.
   */
  @Inject
  public DbServiceHandler(
      DataCache dataCache,
      DbFetchPodsHandler dbFetchPodsHandler,
      DbInsertPodsHandler dbInsertPodsHandler,
      DbFetchPodHandler dbFetchPodHandler,
      DbInsertPodHandler dbInsertPodHandler,
      DbInsertUsersHandler dbInsertUsersHandler,
      DbFetchUsersHandler dbFetchUsersHandler,
      DbNewsHandler dbNewsHandler,
      UserDeserializer userDeserializer,
      PodSummaryDeserializer podSummaryDeserializer,
      SQLiteDatabase database,
      DbPropertyUtil dbPropertyUtil) {
    super("DbServiceHandler");
    this.dataCache = dataCache;
    this.dbFetchPodsHandler = dbFetchPodsHandler;
    this.dbInsertPodsHandler = dbInsertPodsHandler;
    this.dbFetchPodHandler = dbFetchPodHandler;
    this.dbInsertPodHandler = dbInsertPodHandler;
    this.dbInsertUsersHandler = dbInsertUsersHandler;
    this.dbFetchUsersHandler = dbFetchUsersHandler;
    this.dbNewsHandler = dbNewsHandler;
    this.userDeserializer = userDeserializer;
    this.podSummaryDeserializer = podSummaryDeserializer;
    this.database = database;
    this.dbPropertyUtil = dbPropertyUtil;
  }
  
  @Override
  protected OperationResult handleCreatePod(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    // next runs first, so the cache is written only for a pod the server side created; if next
    // throws, nothing is inserted and the same result object is returned afterwards.
    OperationResult result = next.handleOperation(operationType, operationArguments);
    OperationResult newResult = result;
    // The cast assumes next returned a CreatePodResult payload; any other type throws
    // ClassCastException before the database is touched.
    CreatePodResult createPodResult = (CreatePodResult) result.getResultDataParcelable();
    PodSummaryWithJson podSummaryWithJsonCreated = createPodResult.getPodSummaryWithJson();
    long serverTimestampMicroseconds = createPodResult.getServerTimeMicroseconds();

    // The insert handlers take client time in microseconds, hence now * 1000, while the server
    // time comes from the create response.
    long now = System.currentTimeMillis();
    
    // Summary, users and the optional first update are written in one transaction so a pod never
    // appears in the cache without its users.
    database.beginTransaction();
    try {
      dbInsertPodHandler.insertPodSummaryIntoDatabase(
          podSummaryWithJsonCreated,
          serverTimestampMicroseconds,
          now * 1000);
      dbInsertUsersHandler.insertUsersIntoDatabase(createPodResult.getUsersWithJson());
      // The first update may be absent; a pod created without one gets only its summary and users.
      if (createPodResult.getFirstUpdate() != null) {
        dbInsertPodHandler.insertPodUpdatesIntoDatabase(
            Collections.singletonList(createPodResult.getFirstUpdate()));
      }
      
      
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    
    return newResult;
  }
  
  @Override
  protected OperationResult handleDeletePod(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    // The params are read before forwarding, and the cached pod is deleted only after next
    // returns, so an exception from next keeps the cached pod.
    DeletePodParams deletePodParams = operationArguments.getParcelable("deletePodParams");
    OperationResult result = next.handleOperation(operationType, operationArguments); 
    
    dbInsertPodHandler.deletePodFromDatabase(deletePodParams.getPodId());
    
    return result;
  }
  
  @Override
  protected OperationResult handleFetchPods(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    FetchPodsParams fetchPodsParams = operationArguments.getParcelable("fetchPodsParams");
    final OperationResult result;
    // An empty or null filter means a plain list load that follows the freshness rules; any filter
    // text goes to the local search, which never calls next.
    if (StringUtil.isEmptyOrNull(fetchPodsParams.getFilterString())) {
      result = handleFetchPodsNotSearch(operationType, operationArguments, next);
    } else {
      result = handleFetchPodsSearch(operationType, operationArguments, next);
    }
    return result;
  }
  
  /**
   * Serves the pod list from the local cache when the requested freshness
   * allows it. Otherwise fetches from the server (incrementally if the cache
   * isn't too old) and updates the cache.
   */
  private OperationResult handleFetchPodsNotSearch(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    FetchPodsParams fetchPodsParams = operationArguments.getParcelable("fetchPodsParams");
    final DataFreshnessParam dataFreshnessParam = fetchPodsParams.getDataFreshness();
    // The tracer is stopped in the finally block, so every exit, including a thrown exception,
    // ends the trace.
    Tracer tracer = Tracer.startTracer("DbServiceHandler.handleFetchPods");
    try {
      FetchPodsResult dbResult = dbFetchPodsHandler.fetchPodsFromDb();
      long now = System.currentTimeMillis();
      final boolean servedFromCache;
      // STALE_DATA_OKAY accepts any cached data; PREFER_CACHE_IF_UP_TO_DATE needs the
      // FROM_CACHE_UP_TO_DATE flag and a client time under the soft limit; every other value,
      // including CHECK_SERVER_FOR_NEW_DATA, goes to the server. For example, an up-to-date cache
      // written 90 minutes ago gives 5,400,000 ms, over 3,600,000, so the server is asked.
      switch (dataFreshnessParam) {
          case STALE_DATA_OKAY:
            servedFromCache = (dbResult.getFreshness() != DataFreshnessResult.NO_DATA);
            break;
          case PREFER_CACHE_IF_UP_TO_DATE:
            boolean dataIsUpToDate = dbResult.getFreshness() == DataFreshnessResult.FROM_CACHE_UP_TO_DATE;
            boolean dataIsNotTooOld = (now - dbResult.getClientTimeMicroseconds() / 1000) < OLD_DATA_SOFT_MS;
            servedFromCache = dataIsUpToDate && dataIsNotTooOld;
            break;
          default:
            servedFromCache = false;
            break;
      }

      final OperationResult newResult;
      if (servedFromCache) {
        newResult = OperationResult.forSuccess(dbResult);
      } else {
        final boolean doingIncremental;
        final long sinceParam;
        // If the data is REALLY old, forget about doing an incremental fetch.
        doingIncremental = (now - dbResult.getClientTimeMicroseconds() / 1000)
            < OLD_DATA_HARD_MS;
        
        // An incremental request is anchored at the last server time the cache recorded; a cache
        // past the hard limit sends -1 instead of a timestamp.
        if (doingIncremental) {
          sinceParam = dbResult.getServerTimeMicroseconds();
        } else {
          sinceParam = -1;
        }

        // The forwarded bundle holds only these new params: the caller's filter string and any
        // other bundle entries are not passed on, and freshness is forced to
        // CHECK_SERVER_FOR_NEW_DATA.
        final FetchPodsParams newFetchPodsParams = FetchPodsParams.newBuilder()
            .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
            .setSinceParam(sinceParam)
            .build();
        Bundle newBundle = new Bundle();
        newBundle.putParcelable("fetchPodsParams", newFetchPodsParams);
        final OperationResult nextResult = next.handleOperation(operationType, newBundle);
        
        final FetchPodsResult serverResult;
        serverResult = (FetchPodsResult) nextResult.getResultDataParcelable();

        // The pod insert handler receives both the cache snapshot read above and the server
        // result; the response's users are written in the same transaction, so both land or
        // neither does.
        database.beginTransaction();
        try {
          dbInsertPodsHandler.insertPodSummariesIntoDatabase(dbResult, serverResult);
          dbInsertUsersHandler.insertUsersIntoDatabase(serverResult.getUsersWithJson());
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
  
        if (doingIncremental) {
          // Re-fetch the merged list from the database. The server was just asked, so it counts as
          // FROM_SERVER: HomeActivity asks again until it gets that.
          FetchPodsResult merged = dbFetchPodsHandler.fetchPodsFromDb();
          newResult = OperationResult.forSuccess(new FetchPodsResult(DataFreshnessResult.FROM_SERVER,
              merged.getPodSummaryList(), merged.getUserList(),
              merged.getDeletedPodIds(), false, merged.getServerTimeMicroseconds(),
              merged.getClientTimeMicroseconds()));
        } else {
          // For a full fetch the server's own result is returned and the database is not read
          // again.
          newResult = nextResult;
        }
      }
      return newResult;
    } finally {
      tracer.stop();
    }
  }

  private OperationResult handleFetchPodsSearch(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    FetchPodsParams fetchPodsParams = operationArguments.getParcelable("fetchPodsParams");
    // Search results come only from the database; next is never called, so pods that are not
    // cached cannot match.
    FetchPodsResult dbResult = dbFetchPodsHandler.searchPods(fetchPodsParams);
    return OperationResult.forSuccess(dbResult);
  }

  @Override
  protected OperationResult handleFetchPod(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    FetchPodParams fetchPodParams = (FetchPodParams) operationArguments.getParcelable("fetchPodParams");
    fetchPodParams.getDataFreshness();
    int numToFetch = fetchPodParams.getNumToFetch();
    String podId = fetchPodParams.getPodId();
    
    Tracer tracer = Tracer.startTracer("DbServiceHandler.handleFetchPod");
    try {
      final OperationResult result;
      FetchPodResult dbResult;
      // Reads the cached summary and up to numToFetch updates; tryToServePodWithMostlyCachedData
      // then decides whether the cache, topped up with partial server fetches, can answer.
      dbResult = dbFetchPodHandler.fetchPodFromDb(podId, numToFetch);
      
      FetchPodResult resultToReturn = tryToServePodWithMostlyCachedData(
          fetchPodParams, dbResult, next);
      // null if we can't serve decently up-to-date data
      if (resultToReturn != null) {
        // we got enough data from the database that we don't have to show the user a loading spinner
        result = OperationResult.forSuccess(resultToReturn);
      } else {
        // Defer to lower-level service handlers.
        result = next.handleOperation(operationType, operationArguments);
  
        // This path runs when the cache has no summary, or has an update count above zero with no
        // cached updates; the caller's original request goes to next unchanged, and its summary,
        // updates and users are cached in one transaction with the current clock in microseconds
        // as client time.
        final FetchPodResult fetchPodResult = (FetchPodResult) result.getResultDataParcelable();
        List<PodUpdateWithJson> podUpdatesWithJson = fetchPodResult.getUpdatesWithJson();
        PodSummaryWithJson podSummaryWithJson = fetchPodResult.getPodSummaryWithJson();
        
        database.beginTransaction();
        try {
          dbInsertPodHandler.insertPodSummaryIntoDatabase(
              podSummaryWithJson,
              fetchPodResult.getServerTimeMicroseconds(),
              System.currentTimeMillis() * 1000);
          dbInsertPodHandler.insertPodUpdatesIntoDatabase(podUpdatesWithJson);
          dbInsertUsersHandler.insertUsersIntoDatabase(fetchPodResult.getUsersWithJson());
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
      }
      return result;
    } finally {
      tracer.stop();
    }
  }

  @Override 
  protected OperationResult handleLoadMoreUpdates(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    FetchMoreUpdatesParams fetchMoreUpdatesParams =
      (FetchMoreUpdatesParams) operationArguments.getParcelable("fetchMoreUpdatesParams");
    String podId = fetchMoreUpdatesParams.getPodId();
    
    int startIndex = fetchMoreUpdatesParams.getStartIndex();
    int numToFetch = fetchMoreUpdatesParams.getNumToFetch();
    
    final OperationResult result;
    // Only the count is compared, not which indexes came back. For example, with startIndex 40 and
    // numToFetch 20, a database answer of 12 updates sends the whole request to next, while
    // exactly 20 are served locally.
    FetchMoreUpdatesResult dbMoreUpdatesResult = dbFetchPodHandler.fetchUpdatesFromDb(podId, startIndex, numToFetch);
    // The user doesn't need to be shown a loading spinner if the number
    // of updates that got returned is equal to the number that were requested.  
    if (dbMoreUpdatesResult.getPodUpdatesList().size() == numToFetch) {
      result = OperationResult.forSuccess(dbMoreUpdatesResult);
    } else {
      // go fetch from the server
      result = next.handleOperation(operationType, operationArguments);
      FetchMoreUpdatesResult fetchMoreUpdatesResult =
        (FetchMoreUpdatesResult) result.getResultDataParcelable();
      
      // Only the fetched updates are written, in a single call without a transaction; the cached
      // pod summary is not touched.
      dbInsertPodHandler.insertPodUpdatesIntoDatabase(fetchMoreUpdatesResult.getPodUpdatesWithJson());
    }
    return result;
  }
  
  @Override
  protected OperationResult handleModifyPod(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    final ModifyPodParams modifyPodParams =
      (ModifyPodParams) operationArguments.getParcelable("modifyPodParams");
    
    // don't modify the cache at all if this call fails
    OperationResult result = next.handleOperation(operationType, operationArguments);
    ModifyPodResult modifyPodResult = (ModifyPodResult) result.getResultDataParcelable();
    PodSummaryWithJson podSummaryWithJson = modifyPodResult.getPodSummaryWithJson();
    
    // A response without a summary leaves the cache as it is. When the current user's id is among
    // the ids being removed, the pod is dropped from the cache instead of updated, since this user
    // is being taken out of it.
    if (podSummaryWithJson != null) {
      final String meId = dataCache.getMeUser().getId();
  
      if (modifyPodParams.hasUserIdsToRemove() &&
          modifyPodParams.getUserIdsToRemove().contains(meId)) {
        dbInsertPodHandler.deletePodFromDatabase(modifyPodParams.getPodId());
      } else {
        database.beginTransaction();
        try {
          // Both times come from the modify response, not the local clock as in handleCreatePod
          // and handleFetchPod.
          dbInsertPodHandler.insertPodSummaryIntoDatabase(
              podSummaryWithJson,
              modifyPodResult.getServerTimeMicroseconds(),
              modifyPodResult.getClientTimeMicroseconds());
          dbInsertUsersHandler.insertUsersIntoDatabase(modifyPodResult.getUsersWithJson());
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
      }
    }
    
    return result;
  }

  /**
   * When people log in, remember their user info.
   */
  @Override
  protected OperationResult handleLogin(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result = next.handleOperation(operationType, operationArguments);
    LoginResult loginResult = (LoginResult ) result.getResultDataParcelable();
    // The single returned user is wrapped in a one-element list because the insert handler takes a
    // list.
    dbInsertUsersHandler.insertUsersIntoDatabase(ImmutableList.of(loginResult.getUserWithJson())); 
    return result;
  }
  
  /**
   * When people modify their user info, remember it. 
   */
  @Override
  protected OperationResult handleModifyUser(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result = next.handleOperation(operationType, operationArguments);
    ModifyUserResult modifyUserResult = (ModifyUserResult) result.getResultDataParcelable();
    UserWithJson userWithJson = modifyUserResult.getUserWithJson();
    dbInsertUsersHandler.insertUsersIntoDatabase(ImmutableList.of(userWithJson));
    return result;
  }

  /**
   * When people send updates, remember their updates in the db.
   */
  @Override
  protected OperationResult handleSend(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result = next.handleOperation(operationType, operationArguments);
    final SendUpdateResult sendUpdateResult = (SendUpdateResult) result.getResultDataParcelable();
    PodUpdateWithJson podUpdateWithJson = sendUpdateResult.getPodUpdateWithJson();
    // Only the update row is written; no summary is rewritten here, unlike
    // handleStitchInPodUpdate.
    dbInsertPodHandler.insertPodUpdatesIntoDatabase(Collections.singletonList(podUpdateWithJson));
    return result;
  }
  
  @Override
  protected OperationResult handleSetContacts(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result = next.handleOperation(operationType, operationArguments);
    GetOrSetBelugaContactsResult getOrSetContactsResult = (GetOrSetBelugaContactsResult) result.getResultDataParcelable();
    // Contact rows are written before any timestamp, so if the insert throws the sync timestamps
    // stay at their previous values.
    dbInsertUsersHandler.insertContactsIntoDatabase(getOrSetContactsResult.getUsersWithJson());
    // The set-contact timestamps are also stored as get-contact timestamps.
    dbPropertyUtil.setValueForKey("/sync/last_set_contacts_client_time_microseconds",
        getOrSetContactsResult.getClientTimeMicroseconds());
    dbPropertyUtil.setValueForKey("/sync/last_set_contacts_server_time_microseconds",
        getOrSetContactsResult.getServerTimeMicroseconds());
    dbPropertyUtil.setValueForKey("/sync/last_get_contacts_client_time_microseconds",
        getOrSetContactsResult.getClientTimeMicroseconds());
    dbPropertyUtil.setValueForKey("/sync/last_get_contacts_server_time_microseconds",
        getOrSetContactsResult.getServerTimeMicroseconds());
    return result;
  }
  
  @Override
  protected OperationResult handleGetContacts(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result = next.handleOperation(operationType, operationArguments);
    GetOrSetBelugaContactsResult getOrSetContactsResult = (GetOrSetBelugaContactsResult) result.getResultDataParcelable();
    dbInsertUsersHandler.insertContactsIntoDatabase(getOrSetContactsResult.getUsersWithJson());
    // Only the get-contacts keys are advanced here; the set-contacts keys are written only by
    // handleSetContacts.
    dbPropertyUtil.setValueForKey("/sync/last_get_contacts_client_time_microseconds",
        getOrSetContactsResult.getClientTimeMicroseconds());
    dbPropertyUtil.setValueForKey("/sync/last_get_contacts_server_time_microseconds",
        getOrSetContactsResult.getServerTimeMicroseconds());
    return result;
  }
  
  @Override
  protected OperationResult handleGetAllBelugaContacts(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    GetAllBelugaContactsParams getAllBelugaContactsParams =
      (GetAllBelugaContactsParams) operationArguments.getParcelable("getAllBelugaContactsParams");
    
    // Answered from the database alone; next is never called and the parameters go straight to the
    // fetch handler.
    GetOrSetBelugaContactsResult getOrSetContactsResult =
      dbFetchUsersHandler.fetchContactsFromDb(getAllBelugaContactsParams);
  
    return OperationResult.forSuccess(getOrSetContactsResult);
  }
  
  /**
   * When we upload a profile image successfully, go write the image hash over
   * what we had for our previous profile image.
   */
  @Override
  protected OperationResult handleSetUserImage(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result =
      next.handleOperation(operationType, operationArguments);
    // The response carries the uploaded image's hash as its string data.
    String imageHash = result.getResultDataString();
    
    User meUser = dataCache.getMeUser();
    // The new user copies every field of the cached signed-in user except the image hash, and is
    // serialized to JSON so the stored row has both forms. The user held in dataCache is not
    // replaced here.
    User meUserNew = new UserBuilder()
        .setFrom(meUser)
        .setImageHash(imageHash)
        .build();
    UserWithJson meUserNewWithJson = new UserWithJson(
        meUserNew, userDeserializer.serialize(meUserNew));
    dbInsertUsersHandler.insertUsersIntoDatabase(
        Collections.singletonList(meUserNewWithJson));
    
    return result;
  }

  /**
   * When we upload a pod image successfully, go write the image hash over
   * what we had cached for the pod's previous image.
   */
  @Override
  protected OperationResult handleSetPodImage(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    OperationResult result =
      next.handleOperation(operationType, operationArguments);
    
    // The pod id is read from the same bundle that was sent to next.
    String podId = operationArguments.getString("podId");
    String imageHash = result.getResultDataString();
    
    // Zero updates are requested because only the summary, its JSON and its stored times are
    // needed.
    FetchPodResult fetchPodResult = dbFetchPodHandler.fetchPodFromDb(podId, 0);
    
    // If the pod is not cached, nothing is written. Otherwise both the raw JSON (under "ihash")
    // and the PodSummary object get the new hash, so the two stored forms stay in agreement.
    if (fetchPodResult.getPodSummaryWithJson() != null) {
      PodSummaryWithJson podSummaryWithJsonFromDb = fetchPodResult.getPodSummaryWithJson();
      JSONObject jsonPodSummary = new JSONObject(
          new JSONTokener(podSummaryWithJsonFromDb.getJson()));
      jsonPodSummary.put("ihash", imageHash);

      PodSummary podSummaryFromDb = podSummaryWithJsonFromDb.getPodSummary();
      PodSummary podSummaryNew = PodSummary.newBuilder()
          .setFrom(podSummaryFromDb)
          .setImageHash(imageHash)
          .build();
      PodSummaryWithJson podSummaryWithJsonNew = new PodSummaryWithJson(
          podSummaryNew, jsonPodSummary.toString());
      
      // The cached server and client times are reused, so the image change does not make the entry
      // look freshly fetched.
      dbInsertPodHandler.insertPodSummaryIntoDatabase(
          podSummaryWithJsonNew,
          fetchPodResult.getServerTimeMicroseconds(),
          fetchPodResult.getClientTimeMicroseconds());
    }
    
    return result;
  }
  
  /** 
   * Stitches a single incoming pod update into the locally cached pod, so the
   * update shows up without fetching the pod again.
   */
  @Override
  protected OperationResult handleStitchInPodUpdate(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    PodUpdateWithJson newUpdateWithJson = (PodUpdateWithJson) operationArguments.getParcelable("podUpdate");
    PodUpdate newUpdate = newUpdateWithJson.getPodUpdate();
    String podId = newUpdate.getPodId();
    // Zero updates are requested since only the summary, its JSON and its times are used; this
    // method never calls next.
    FetchPodResult dbFetchPodResult = dbFetchPodHandler.fetchPodFromDb(podId, 0);
    
    // We can't update our locally cached version of a pod that isn't in the cache.
    if (dbFetchPodResult.getFreshness() == DataFreshnessResult.NO_DATA) {
      return OperationResult.forSuccess();
    }
    
    PodSummary podSummary = dbFetchPodResult.getPodSummary();
    
    // For example, a cached update count of 7 covers indexes 0 to 6: an update with index 7 is
    // stitched in and the count becomes 8, while index 9 (a gap) or index 5 (already counted)
    // returns without writing anything.
    if (newUpdate.getIndex() != podSummary.getUpdateCount()) {
      // Only stitch the update in if it directly follows the most recent
      // cached update.
      return OperationResult.forSuccess();
    }
    
    String rawJson = dbFetchPodResult.getPodSummaryWithJson().getJson();
    JSONObject podSummaryJson = new JSONObject(new JSONTokener(rawJson));
    // The count and both timestamp keys are written into the raw JSON, which is then deserialized,
    // so the PodSummary object is rebuilt from exactly the JSON that gets stored.
    podSummaryJson.put("uc", podSummary.getUpdateCount() + 1);
    podSummaryJson.put("lu", newUpdate.getCreationTimeMicroSeconds());
    podSummaryJson.put("ut", newUpdate.getCreationTimeMicroSeconds());
    
    // If there was an update in the raw json
    if (podSummaryJson.has("updates")) {
      JSONArray jsonUpdatesArray = podSummaryJson.getJSONArray("updates");
      final JSONObject jsonNewUpdate;
      jsonNewUpdate = new JSONObject(new JSONTokener(newUpdateWithJson.getJson()));
      // JSONArray.put with an index replaces the element at that position, so the first embedded
      // update is overwritten by the new one rather than pushed down.
      jsonUpdatesArray.put(0, jsonNewUpdate);
    }
    
    PodSummary newPodSummary = podSummaryDeserializer.deserialize(podSummaryJson);
    PodSummaryWithJson newPodSummaryWithJson =
      new PodSummaryWithJson(newPodSummary, podSummaryJson.toString());
    
    // Keep the server and client times of the cached pod.
    database.beginTransaction();
    try {
      dbInsertPodHandler.insertPodSummaryIntoDatabase(
          newPodSummaryWithJson,
          dbFetchPodResult.getServerTimeMicroseconds(),
          dbFetchPodResult.getClientTimeMicroseconds());
      // Writing the update in the same transaction as the summary keeps the raised count and the
      // stored update row together.
      dbInsertPodHandler.insertPodUpdatesIntoDatabase(Collections.singletonList(newUpdateWithJson));
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    
    // Every branch returns success with no data, so callers learn only that the request was
    // handled, not whether anything was stitched.
    return OperationResult.forSuccess();
  }
  
  @Override
  protected OperationResult handleGetNews(String operationType,
      Bundle operationArguments, BelugaServiceHandler next) throws Exception {
    GetNewsParams getNewsParams = (GetNewsParams) operationArguments.getParcelable("getNewsParams");
    final DataFreshnessParam dataFreshnessParam = getNewsParams.getDataFreshness();
    Tracer tracer = Tracer.startTracer("DbServiceHandler.handleGetNews");
    try {
      GetNewsResult dbResult = dbNewsHandler.getNewsItemsFromDatabase(getNewsParams);
      long now = System.currentTimeMillis();
      final boolean servedFromCache;
      // Uses the same rules and limits as handleFetchPodsNotSearch: any cache for STALE_DATA_OKAY,
      // an up-to-date cache under one hour old for PREFER_CACHE_IF_UP_TO_DATE, and the server for
      // every other value.
      switch (dataFreshnessParam) {
          case STALE_DATA_OKAY:
            servedFromCache = (dbResult.getFreshness() != DataFreshnessResult.NO_DATA);
            break;
          case PREFER_CACHE_IF_UP_TO_DATE:
            boolean dataIsUpToDate = dbResult.getFreshness() == DataFreshnessResult.FROM_CACHE_UP_TO_DATE;
            boolean dataIsNotTooOld = (now - dbResult.getClientTimeMicroseconds() / 1000) < OLD_DATA_SOFT_MS;
            servedFromCache = dataIsUpToDate && dataIsNotTooOld;
            break;
          default:
            servedFromCache = false;
            break;
      }

      final OperationResult newResult;
      if (servedFromCache) {
        newResult = OperationResult.forSuccess(dbResult);
      } else {
        final boolean doingIncremental;
        final long sinceParam;
        // If the data is REALLY old, forget about doing an incremental fetch.
        doingIncremental = (now - dbResult.getClientTimeMicroseconds() / 1000)
            < OLD_DATA_HARD_MS;
        
        if (doingIncremental) {
          sinceParam = dbResult.getServerTimeMicroseconds();
        } else {
          sinceParam = -1;
        }

        // Only freshness and the since value are set, so no other field of the caller's
        // GetNewsParams reaches next.
        final GetNewsParams newGetNewsParams = GetNewsParams.newBuilder()
            .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
            .setSinceParam(sinceParam)
            .build();
        Bundle newBundle = new Bundle();
        newBundle.putParcelable("getNewsParams", newGetNewsParams);
        final OperationResult nextResult = next.handleOperation(operationType, newBundle);
        
        final GetNewsResult serverResult;
        serverResult = (GetNewsResult) nextResult.getResultDataParcelable();

        database.beginTransaction();
        try {
          // Unlike the pod-list path, only news items are inserted; no user rows are written.
          dbNewsHandler.insertNewsItemsIntoDatabase(dbResult, serverResult);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
  
        // The re-read uses the caller's original params and keeps whatever freshness the news
        // handler reports, whereas the pod-list path forces FROM_SERVER.
        if (doingIncremental) {
          // Re-fetch the merged list from the database.
          newResult = OperationResult.forSuccess(dbNewsHandler.getNewsItemsFromDatabase(getNewsParams));
        } else {
          newResult = nextResult;
        }
      }
      return newResult;
    } finally {
      tracer.stop();
    }
  }
  
  ///////////////////////HELPER METHODS/////////////////////////////
  /**
   * From the FetchPodParams and a set of cached info from the database,
   * decide if we can serve decently up-to-date data to the user.
   * 
   * @return If we don't need to show a loading spinner to the user, this method
   *     returns the data to show to the user. This will usually come from both
   *     the remote server and the local database. If the database has nothing
   *     usable for this pod, this method returns null.
   */
  private FetchPodResult tryToServePodWithMostlyCachedData(
      FetchPodParams fetchPodParams, FetchPodResult dbResult,
      BelugaServiceHandler next) throws Exception {
    PodSummary podSummary = dbResult.getPodSummary();
    ItemWithJsonList<PodUpdateWithJson, PodUpdate> updatesList = dbResult.getUpdatesList();

    FetchPodResult newResult;
    // A pod with update count 0 and an empty update list passes this check, because nothing is
    // missing; a count of 5 with no cached updates returns null and sends handleFetchPod to next.
    if (podSummary == null ||
        (podSummary.getUpdateCount() > 0 &&
         (updatesList == null || updatesList.isEmpty()))) {
      // bail out: there's nothing to show the user, or the pod has updates
      // but none of them are cached.
      newResult = null;
    } else {
      // STALE_DATA_OKAY returns the cache exactly as read, with no server call, even when fewer
      // updates than requested are cached.
      if (fetchPodParams.getDataFreshness() == DataFreshnessParam.STALE_DATA_OKAY) {
        newResult = dbResult;
      } else {
        // Fetch more recent updates from the server, then older ones if the
        // result doesn't have as many updates as were requested.
        newResult = fetchMoreRecentUpdatesFromServerIfNeeded(fetchPodParams, dbResult, next);
        // Order matters: the older-updates step works from the first step's result, using that
        // summary's update count and that list's size, so it accounts for any newer updates and
        // any new count from the server.
        newResult = fetchOlderUpdatesFromServerIfNeeded(fetchPodParams, newResult, next);
      }
    }
    return newResult;
  }
  
  /**
   * @return a FetchPodResult that has pod data that is definitely up to date.
   *     If it decides to go fetch data from the server, it writes the new data
   *     to the db. Otherwise, it just returns the data from the db because it
   *     thinks it is good enough to show the user who wants to open up a pod.
   */
  private FetchPodResult fetchMoreRecentUpdatesFromServerIfNeeded(
      FetchPodParams fetchPodParams, FetchPodResult dbFetchPodResult,
      BelugaServiceHandler next) throws Exception {
    DataFreshnessParam dataFreshnessParam = fetchPodParams.getDataFreshness();
    boolean needToCheckServerForNewData =
      needToCheckServerForNewData(dataFreshnessParam, dbFetchPodResult);
  
    final FetchPodResult result;
    if (!needToCheckServerForNewData) {
      result = dbFetchPodResult;
    } else {
      // we need to do an incremental refresh and look for new data from the server.
      PodSummary dbPodSummary = dbFetchPodResult.getPodSummaryWithJson().getPodSummary();
      ImmutableList<PodUpdateWithJson> dbUpdatesWithJson = dbFetchPodResult.getUpdatesWithJson();
      
      int updateCount = dbPodSummary.getUpdateCount();
      
      // get(0) is treated as the newest update, so the cached list must be ordered newest first.
      PodUpdateWithJson mostRecentUpdateWithJson = dbUpdatesWithJson.isEmpty() ?
          null :
          dbUpdatesWithJson.get(0);
      PodUpdate mostRecentUpdate = mostRecentUpdateWithJson != null ?
          mostRecentUpdateWithJson.getPodUpdate() :
          null;
      // For example, update count 10 and a newest cached index 6 give 9 - 6 + 5 = 8, covering
      // indexes 7 to 9 plus 5 more. With no cached updates the index is -1, and a count of 0 gives
      // -1 - (-1) + 5 = 5.
      int indexOfMostRecentUpdate = mostRecentUpdate == null ?
          -1 :
          mostRecentUpdate.getIndex();
      // The cached summary says the server has updates 0 .. updateCount - 1.
      int indexOfMostRecentUpdateWeThinkServerHas = updateCount - 1;
      // Fetch everything newer than our most recent cached update, plus a few extra.
      int newNumToFetch =
          indexOfMostRecentUpdateWeThinkServerHas - indexOfMostRecentUpdate + 5;
      
      // The forwarded params keep the pod id and last-read settings but force
      // CHECK_SERVER_FOR_NEW_DATA, and the operation type is fixed to "fetch_pod" instead of the
      // caller's.
      final FetchPodParams newFetchPodParams = new FetchPodParamsBuilder()
          .setPodId(fetchPodParams.getPodId())
          .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
          .setNumToFetch(newNumToFetch)
          .setUpdateLastRead(fetchPodParams.getUpdateLastRead())
          .setUpdateLastReadIndex(fetchPodParams.getUpdateLastReadIndex())
          .build();
      Bundle newBundle = new Bundle();
      newBundle.putParcelable("fetchPodParams", newFetchPodParams);
      OperationResult subOpResult = next.handleOperation("fetch_pod", newBundle);
  
      final FetchPodResult fetchPodResult =
        (FetchPodResult) subOpResult.getResultDataParcelable();
      PodSummaryWithJson newPodSummaryWithJson = fetchPodResult.getPodSummaryWithJson();
      fetchPodResult.getPodSummary();
      ImmutableList<PodUpdateWithJson> newPodUpdatesWithJson = fetchPodResult.getUpdatesWithJson();
      
      // Cache the pod summary and updates fetched from the server.
      database.beginTransaction();
      try {
        // The client time is the current clock in microseconds, so the cached pod is recorded as
        // just refreshed.
        dbInsertPodHandler.insertPodSummaryIntoDatabase(newPodSummaryWithJson,
            fetchPodResult.getServerTimeMicroseconds(),
            System.currentTimeMillis() * 1000);
        dbInsertPodHandler.insertPodUpdatesIntoDatabase(newPodUpdatesWithJson);
        dbInsertUsersHandler.insertUsersIntoDatabase(fetchPodResult.getUsersWithJson());
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
  
      // merge what we got from the server with what we got from the database.
      ImmutableList<PodUpdateWithJson> mergedUpdatesList =
          PodUpdatesCollection.mergeUpdateWithJsonLists(
              fetchPodResult.getUpdatesWithJson(),
              dbUpdatesWithJson);

      // The summary, users and times come from the server response, but the update list is the
      // merge, so cached older updates the server did not return remain in what the caller sees.
      result = new FetchPodResult(
          DataFreshnessResult.FROM_SERVER,
          newPodSummaryWithJson,
          ItemWithJsonList.forItemsWithJson(mergedUpdatesList),
          fetchPodResult.getUserList(),
          fetchPodResult.getServerTimeMicroseconds(),
          fetchPodResult.getClientTimeMicroseconds());
    }
    return result;
  }

  /**
   * @return true if the caller asked to check the server, or unless the data
   *     in the local database is up to date, less than an hour old and
   *     includes the most recent update that is stored on the server.
   */
  private boolean needToCheckServerForNewData(
      DataFreshnessParam dataFreshnessParam,
      FetchPodResult dbFetchPodResult) {
    long now = System.currentTimeMillis();
    final boolean needToCheckServerForNewData;
    // Only CHECK_SERVER_FOR_NEW_DATA forces the check outright; tryToServePodWithMostlyCachedData
    // never calls into here for STALE_DATA_OKAY.
    if (dataFreshnessParam == DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA) {
      needToCheckServerForNewData = true;
    } else {
      final boolean dataIsUpToDate =
        dbFetchPodResult.getFreshness() == DataFreshnessResult.FROM_CACHE_UP_TO_DATE;
      final boolean dataIsNotTooOld =
        (now - dbFetchPodResult.getClientTimeMicroseconds() / 1000) < OLD_DATA_SOFT_MS;
      final boolean dataIsNotStale = dataIsUpToDate && dataIsNotTooOld;
      
      PodSummary dbPodSummary = dbFetchPodResult.getPodSummaryWithJson().getPodSummary();
      ImmutableList<PodUpdateWithJson> dbUpdatesWithJson = dbFetchPodResult.getUpdatesWithJson();
      
      int updateCount = dbPodSummary.getUpdateCount();
      
      PodUpdateWithJson mostRecentUpdateWithJson = dbUpdatesWithJson.isEmpty() ?
          null :
          dbUpdatesWithJson.get(0);
      PodUpdate mostRecentUpdate = mostRecentUpdateWithJson != null ?
          mostRecentUpdateWithJson.getPodUpdate() :
          null;
      int indexOfMostRecentUpdate = mostRecentUpdate == null ?
          -1 :
          mostRecentUpdate.getIndex();
      // For example, count 10, newest cached index 9, flag FROM_CACHE_UP_TO_DATE and a write 20
      // minutes ago (1,200,000 ms) give false, so the cache is used. A newest index of 8, or a
      // write 2 hours ago, gives true.
      needToCheckServerForNewData =
          ((indexOfMostRecentUpdate != updateCount - 1) || !dataIsNotStale);
    }
    return needToCheckServerForNewData;
  }
  
  /**
   * If the given result has fewer updates than were requested (capped by the
   * pod's update count), fetches the missing older updates from the remote
   * service, caches them and merges them into the result.
   */
  private FetchPodResult fetchOlderUpdatesFromServerIfNeeded(
      FetchPodParams fetchPodParams,
      FetchPodResult mostRecentFetchPodResult,
      BelugaServiceHandler next) throws Exception {
    PodSummary podSummary = mostRecentFetchPodResult.getPodSummaryWithJson().getPodSummary();
    ImmutableList<PodUpdateWithJson> updatesWithJson = mostRecentFetchPodResult.getUpdatesWithJson();
    
    int numRequested = fetchPodParams.getNumToFetch();
    // For example, 20 requested, a pod with 6 updates and 3 cached (3 4 5): the maximum is 6, 3
    // more are needed, lastIndexLoaded is 3 and start is 0, so updates 0 1 2 are fetched. The
    // arithmetic assumes the loaded updates form one unbroken run ending at updateCount - 1.
    int maxRequestedThatIsPosible = Math.min(podSummary.getUpdateCount(), numRequested);
    int numHave = updatesWithJson.size();
    int numMoreNeeded = maxRequestedThatIsPosible - numHave;
    final FetchPodResult result;
    if (numMoreNeeded <= 0) {
      // there are enough updates in the db
      result = mostRecentFetchPodResult;
    } else {
      // When that run holds, this is the index of the oldest loaded update, and the requested
      // block ends just below it.
      int lastIndexLoaded = podSummary.getUpdateCount() - numHave;
      // E.g. with 6 updates and 3 of them loaded (3 4 5), asking for the
      // most recent 5 means asking the server for: 1 2
      int start = lastIndexLoaded - numMoreNeeded;
      FetchMoreUpdatesParams fetchMoreParams =
        new FetchMoreUpdatesParams(fetchPodParams.getPodId(), start, numMoreNeeded);
      Bundle newBundle = new Bundle();
      newBundle.putParcelable("fetchMoreUpdatesParams", fetchMoreParams);
      
      // The operation type is fixed to "load_more_updates"; the returned updates are inserted in
      // one call without a transaction.
      OperationResult nextResult =
        next.handleOperation("load_more_updates", newBundle);
  
      FetchMoreUpdatesResult webSideFetchMoreUpdatesResult =
        (FetchMoreUpdatesResult) nextResult.getResultDataParcelable();
      ImmutableList<PodUpdateWithJson> moreUpdatesWithJson = webSideFetchMoreUpdatesResult.getPodUpdatesWithJson();
  
      dbInsertPodHandler.insertPodUpdatesIntoDatabase(moreUpdatesWithJson);
  
      ImmutableList<PodUpdateWithJson> mergedUpdatesList =
          PodUpdatesCollection.mergeUpdateWithJsonLists(updatesWithJson, moreUpdatesWithJson);
  
      // The summary, users and times passed in are kept, but the result is marked FROM_SERVER
      // because part of the update list came from next.
      result = new FetchPodResult(
          DataFreshnessResult.FROM_SERVER,
          mostRecentFetchPodResult.getPodSummaryWithJson(),
          ItemWithJsonList.forItemsWithJson(mergedUpdatesList),
          mostRecentFetchPodResult.getUserList(),
          mostRecentFetchPodResult.getServerTimeMicroseconds(),
          mostRecentFetchPodResult.getClientTimeMicroseconds());
    }
    return result;
  }
}
