package com.sylaza.beluga.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.sylaza.beluga.async.Deferrable;
import com.sylaza.beluga.async.Deferred;
import com.sylaza.beluga.async.DeferredFanout;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Shares one location fetch among all waiters and reuses the last result for two minutes, so
 * repeated requests inside that window start no new fetch.
 */
public class BelugaLocationManager {

  /** Two minutes */
  private static final int LOCATION_IS_RECENT_MS = 2 * 60 * 1000;

  private final Provider<InternalLocationAsyncTask> internalLocationAsyncTaskProvider;

  private Deferred currentLocationTask;

  private DeferredFanout waitingForLocation;

  private Location lastLocation;

  private LocationResult lastLocationResult;

  @Inject
  public BelugaLocationManager(Provider<InternalLocationAsyncTask> internalLocationAsyncTaskProvider) {
    this.internalLocationAsyncTaskProvider = internalLocationAsyncTaskProvider;
  }

  /**
   * Returns a previous location.  This may actually be a location from several hours ago, but it can be a
   * good starting point for displaying a location before actively seeking it.
   */
  public Location getLastLocation() {
    return lastLocation;
  }

  /**
   * Either joins the fetch in progress, answers from a recent cached result (on the main
   * thread), or starts a new fetch. The callback receives a LocationResult, or an exception through errback.
   */
  void waitForLocation(final Deferred callbackWhenComplete) {
    // A non-null task means a fetch is in progress, and waitingForLocation is the fanout for it.
    if (currentLocationTask != null) {
      waitingForLocation.callbackWhenDone(callbackWhenComplete);
    } else {
      if (isLastLocationResultRecentEnough()) {
        // This is a pretty fresh location result; just return it! Posted to the main thread: the
        // service queue requires the operation to end off the queue thread that asks here.
        final LocationResult result = lastLocationResult;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            callbackWhenComplete.callback(result);
          }
        });
      } else {
        // We need to fetch a fresh location.
        lastLocationResult = null;
        waitingForLocation = new DeferredFanout();
        waitingForLocation.callbackWhenDone(callbackWhenComplete);

        currentLocationTask = new Deferred();
        // The internal task runs first; the two steps below receive what it produces.
        currentLocationTask.addCallback(internalLocationAsyncTaskProvider.get());
        currentLocationTask.addCallback(new Deferrable() {
          @Override
          public Object callDeferred(Object mightBeLocationResultOrException) {
            onNewLocationResult((LocationResult) mightBeLocationResultOrException);
            return null;
          }
        });
        currentLocationTask.addErrback(new Deferrable() {
          @Override
          public Object callDeferred(Object mightBeLocationResultOrException) {
            onNewLocationError((Exception) mightBeLocationResultOrException);
            return null;
          }
        });

        // Firing with null starts the chain; the internal task ignores its argument.
        currentLocationTask.callback(null);
      }
    }
  }

  private void onNewLocationResult(LocationResult locationResult) {
    // Cleared before notifying waiters, so a waiter that asks again starts a new check instead of
    // joining the finished fetch.
    currentLocationTask = null;
    lastLocationResult = locationResult;
    waitingForLocation.callback(locationResult);
  }

  /**
   * The cached result was cleared when this fetch started, so after an error the next request
   * fetches again.
   */
  private void onNewLocationError(Exception exception) {
    currentLocationTask = null;
    waitingForLocation.errback(exception);
  }

  private boolean isLastLocationResultRecentEnough() {
    if (lastLocationResult == null) {
      return false;
    }

    // Age comes from the fix time, not from when it was fetched; for example, a fix taken 90 s ago
    // is reused, one taken 120 s ago is not.
    return (System.currentTimeMillis() - lastLocationResult.getLocation().getTime() <
        LOCATION_IS_RECENT_MS);
  }

  void setLastLocation(Location lastLocation) {
    this.lastLocation = lastLocation;
  }
}
