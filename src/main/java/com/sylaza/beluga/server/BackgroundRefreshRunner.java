/*
 * Keeps pod data fresh in the background while the user is logged in and the service queue is
 * idle, running one fetch at a time. HandlerHook tracks the login state. QueueHook tracks whether
 * the queue is empty and creates the Handler in init, which must run before anything is scheduled.
 * ensureOperationScheduled keeps at most one runnable pending. When it runs, the runnable fetches
 * the pod list if the list is out of date, otherwise one out-of-date pod. A success reschedules at
 * once, a failure reschedules with backoff, and the pod-updates broadcast also triggers
 * scheduling.
 */
package com.sylaza.beluga.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.CancellableRunnable;
import com.sylaza.beluga.database.DbCache;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.google.inject.Inject;

import java.util.Set;

public class BackgroundRefreshRunner {
  private static String TAG = "BackgroundRefreshRunner";
  
  private final DataCache dataCache;
  private final DbCache dbCache;
  private boolean loggedIn;
  private Handler handler; 
  private final QueueHook queueHook;
  private volatile boolean queueEmpty;
  private final HandlerHook handlerHook;
  private CancellableRunnable cancellableRunnable;
  private final BroadcastReceiver updatesBroadcastReceiver;
  private final BelugaServiceOperation fetchOperation;
  /**
   * Delay for the next scheduled run; 0 means post at once.
   */
  private long nextDelayMs;
  
  private static long DELAY_AFTER_FAILURE_MS = 30 * 1000;
  private static long MAX_DELAY_AFTER_FAILURE_MS = 5 * 60 * 1000;
  
  @Inject
  public BackgroundRefreshRunner(Context context, DataCache dataCache,
      DbCache dbCache, BelugaServiceOperation fetchOperation) {
    this.dataCache = dataCache;
    this.dbCache = dbCache;
    this.fetchOperation = fetchOperation;
    
    handlerHook = new HandlerHook();
    
    queueHook = new QueueHook();
    
    nextDelayMs = 0;
    fetchOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult operationResult) {
        fetchOperation.reset();
        
        nextDelayMs = 0;
        ensureOperationScheduled();
      }
      
      @Override
      public void onFailed(ServiceException e) {
        fetchOperation.reset();
        
        // Backoff doubles from 30 s: 30, 60, 120, 240, then capped at 300 s for every later
        // failure, until a success sets it back to 0.
        if (nextDelayMs == 0) {
          nextDelayMs = DELAY_AFTER_FAILURE_MS;
        } else {
          nextDelayMs *= 2;
        }
        nextDelayMs = Math.min(nextDelayMs, MAX_DELAY_AFTER_FAILURE_MS);
        
        ensureOperationScheduled();
      }
    });
    
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI");
    updatesBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ensureOperationScheduled();
      }
    };
    // The receiver is registered on the given context here, so any broadcast of this action asks
    // for another refresh pass.
    context.registerReceiver(updatesBroadcastReceiver, intentFilter);
  }
  
  public HandlerHook getHandlerHook() {
    return handlerHook;
  }
  
  public QueueHook getQueueHook() {
    return queueHook;
  }
  
  private void maybeRunBackgroundOperations() {
    // Runs only when logged in, the queue is empty and no fetch is in flight, so background
    // fetches never overlap each other or queued work.
    if (!loggedIn || !queueEmpty ||
        fetchOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
      return;
    }

    if (!dataCache.arePodSummariesUpToDate()) {
      Log.i(TAG, "Starting getPods");
      FetchPodsParams params = new FetchPodsParamsBuilder()
          .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
          .build();
      Bundle bundle = new Bundle();
      bundle.putParcelable("fetchPodsParams", params);
      fetchOperation.start("fetch_pods", bundle);
    } else {
      Set<String> outOfDatePods = dbCache.getOutOfDatePods();
      if (!outOfDatePods.isEmpty()) {
        // Only one pod is fetched per run; its completion reschedules, so the remaining
        // out-of-date pods are handled one at a time.
        String podId = outOfDatePods.iterator().next();
        // pick the first in the list

        Log.i(TAG, "Starting getPod");
        FetchPodParams params = FetchPodParams.newBuilder()
            .setPodId(podId)
            .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
            .setNumToFetch(20)
            .build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("fetchPodParams", params);
        fetchOperation.start("fetch_pod", bundle);
      }
    }
  }

  private synchronized void ensureOperationScheduled() {
    // A non-null cancellableRunnable means a run is already pending; the runnable clears it under
    // the same lock before working, so the next trigger can schedule again.
    if (cancellableRunnable == null && queueEmpty) {
      CancellableRunnable r = new CancellableRunnable(new Runnable() {
        @Override
        public void run() {
          synchronized(BackgroundRefreshRunner.this) {
            cancellableRunnable = null;
          }
          maybeRunBackgroundOperations();
        }
      });
      boolean posted;
      if (nextDelayMs > 0) {
        posted = handler.postDelayed(r, nextDelayMs);
      } else {
        posted = handler.post(r);
      }
      // The runnable is recorded only if the post succeeded, so a failed post leaves room for the
      // next trigger to try again.
      if (posted) {
        cancellableRunnable = r;
      }
    }
  }

  public class HandlerHook extends AbstractBelugaServiceHandlerHook {
    @Override
    public void afterSuccessfulLoggedinRequest() {
      loggedIn = true;
    }
    
    @Override
    public void afterLogout() {
      loggedIn = false;
    }
  }

  public class QueueHook implements BelugaServiceQueueHook {
    @Override
    public void init() {
      // new Handler() binds to the calling thread's Looper, so init must run on a thread that has
      // one, and every scheduled run executes there.
      handler = new Handler();
    }
    
    @Override
    public void onOperationQueued(Operation operation) {
      queueEmpty = false;
    }

    @Override
    public void onQueueEmpty() {
      queueEmpty = true;
      ensureOperationScheduled();
    }
  }

}
