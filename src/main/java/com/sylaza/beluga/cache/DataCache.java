package com.sylaza.beluga.cache;

import android.net.Uri;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.location.LocationResult;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdatesCollection;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.Collection;

import javax.annotation.concurrent.ThreadSafe;

/**
 * This class holds no mutable state of its own. It forwards reads and a few writes, and its thread
 * safety is that of the caches behind it.
 */
@ThreadSafe
public class DataCache {

  private final PodsCache podsCache;
  private final UsersCache usersCache;
  private final ContactsCache contactsCache;
  private final NewsCache newsCache;
  private final BelugaConfig belugaConfig;

  @Inject
  public DataCache(PodsCache podsCache, UsersCache usersCache, ContactsCache contactsCache,
      NewsCache newsCache, BelugaConfig belugaConfig) {
    this.podsCache = podsCache;
    this.usersCache = usersCache;
    this.contactsCache = contactsCache;
    this.newsCache = newsCache;
    this.belugaConfig = belugaConfig;
  }

  /**
   * @return Whether any pod summaries are loaded at all
   */
  public boolean arePodSummariesLoaded() {
    return podsCache.arePodSummariesLoaded();
  }

  /**
   * @return Whether the cached list of pods is still up to date
   */
  public boolean arePodSummariesUpToDate() {
    return podsCache.arePodSummariesUpToDate();
  }

  /**
   * @return Whether the cached pod summary and updates for the pod are still up to date
   */
  public boolean isPodUpToDate(String podId) {
    return podsCache.isPodUpToDate(podId);
  }

  /**
   * Return the index of the last update read by the user within the specified pod
   */
  public int getLastReadIndex(String podId) {
    // CacheServiceHandler treats -1 as no recorded read index.
    return podsCache.getLastReadIndex(podId);
  }

  /**
   * My own user info
   */
  public User getMeUser() {
    return usersCache.getMe();
  }

  /**
   * Returns a cached user by id.
   */
  public User getUserById(String userId) {
    // This returns null when the user is not cached. getUserImageUri relies on that check.
    return usersCache.getUserById(userId);
  }

  /**
   * Returns a list of cached Users
   */
  public Collection<User> getUsers() {
    // The collection is returned without copying here. CacheServiceHandler copies it before
    // building a response.
    return usersCache.getUsers();
  }

  /**
   * Returns the user's short name.
   */
  public String getShortName(String userId) {
    return usersCache.getShortName(userId);
  }

  /**
   * Returns the user's short name within the given pod.
   */
  public String getShortNameForUserInPod(String podId, String userId) {
    return podsCache.getShortNameForUserInPod(podId, userId);
  }

  /**
   * Returns the URI of the user's image, or null if there is none.
   */
  public Uri getUserImageUri(String userId, IconTileSize podTileSize) {
    User user = usersCache.getUserById(userId);
    // This is null when the user is not cached or has no image hash. The tile size selects which
    // image size to request.
    return user != null && user.getImageHash() != null ?
        belugaConfig.getUserImageUri(podTileSize.getSizeToFetch(), user.getId(),
            user.getImageHash()).build() : null;
  }

  /**
   * Return the cached pod summaries
   */
  public ImmutableList<PodSummary> getPodSummaries() {
    return podsCache.getPodSummaries();
  }

  /**
   * Return a pod summary by id
   */
  public PodSummary getPodSummaryById(String id) {
    return podsCache.getPodSummaryById(id);
  }

  /**
   * Retrieve updates for a pod by its id
   */
  public PodUpdatesCollection getPodUpdatesByPodId(String podId) {
    return podsCache.getPodUpdatesByPodId(podId);
  }

  public long getLastTimeAttachedLocation(String podId) {
    return podsCache.getLastTimeAttachedLocation(podId);
  }

  /**
   * @return The number of news items that have not yet been viewed.
   */
  public int getNewNewsItemCount() {
    return newsCache.getNewNewsItemCount();
  }

  /**
   * Get our last viewed news timestamp.
   */
  public long getLastViewedTimestamp() {
    return newsCache.getLastViewedTimestamp();
  }

  /**
   * Retrieve cached merged contact result
   */
  public GetContactsResult getCachedMergedContactResult(GetMergedContactsParams params) {
    // This is null when nothing is cached for these params or the soft reference has been cleared.
    // Callers then need a fresh fetch.
    return contactsCache.getCachedMergedResult(params);
  }

  /**
   * Notes a new read state for the pod.
   */
  public void noteNewReadState(String podId, int readState) {
    podsCache.noteNewReadState(podId, readState);
  }

  /**
   * Returns the last location attached in this pod.
   */
  public LocationResult getLastAttachedLocation(String podId) {
    return podsCache.getLastAttachedLocation(podId);
  }

  /**
   * Sets the most recent attached location for this pod.
   */
  public void setLastAttachedLocation(String podId, LocationResult locationResult,
      long timeLastRequestedMsSinceEpoch) {
    podsCache.setLastAttachedLocation(podId, locationResult, timeLastRequestedMsSinceEpoch);
  }

  /**
   * Marks news as viewed at the given timestamp.
   */
  public void markNewsViewed(long timestampMsSinceEpoch) {
    newsCache.markNewsViewed(timestampMsSinceEpoch);
  }
}
