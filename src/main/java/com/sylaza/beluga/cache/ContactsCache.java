package com.sylaza.beluga.cache;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.lang.ref.SoftReference;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Caches merged contacts so that we don't have to do lots of DB reads.
 */
@ThreadSafe
public class ContactsCache {

  private final Context context;
  private final Handler handler;
  private final BroadcastReceiver newUserBroadcastReceiver;
  private final ContentObserver contentObserver;
  /**
   * Soft references let the garbage collector drop results under memory pressure, and a lookup
   * then returns null. Keys match by the equals and hashCode of GetMergedContactsParams.
   */
  @GuardedBy("this") private final Map<GetMergedContactsParams, SoftReference<GetContactsResult>>
      cachedMergedContactResults;
  @GuardedBy("this") private boolean contactsListenerRegistered;
  @GuardedBy("this") private boolean newUserListenerRegistered;

  @Inject
  public ContactsCache(@FromApplication Context context) {
    this.context = context;
    // new Handler() binds to the constructing thread's Looper, so this must be built on a thread
    // that has one. Contact change callbacks run on that thread.
    handler = new Handler();
    contentObserver = new ContentObserver(handler) {
      @Override
      public void onChange(boolean selfChange) {
        onContactsChanged();
      }
    };
    newUserBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        clearCache();
      }
    };
    cachedMergedContactResults = Maps.newHashMap();
  }

  /**
   * Return a cached {@link GetContactsResult} that was produced by this app for a
   * {@link GetMergedContactsParams}.
   *
   * @param params  the {@link GetMergedContactsParams} object specifying the operation from which
   *     this result was derived
   * @return  the cached result, or null if we don't have one cached
   */
  synchronized GetContactsResult getCachedMergedResult(GetMergedContactsParams params) {
    SoftReference<GetContactsResult> mergedContactsResultRef =
        cachedMergedContactResults.get(params);
    return mergedContactsResultRef != null ? mergedContactsResultRef.get() : null;
  }

  /**
   * Cache merged contact results so we don't need to hit the disk to read all of the contacts.
   *
   * @param params  the parameters that generated the result
   * @param result  the result to cache
   */
  synchronized void cacheMergedContacts(GetMergedContactsParams params,
      GetContactsResult result) {
    // Listeners are registered lazily, only once something is cached. The flags keep each listener
    // from being registered twice.
    cachedMergedContactResults.put(params, new SoftReference<GetContactsResult>(result));

    // Register to be notified when the data on the disk changes so we can clear our cache.
    if (!contactsListenerRegistered) {
      ContentResolver contentResolver = context.getContentResolver();
      // Passing true also reports changes to URIs beneath ContactsContract.Data.CONTENT_URI.
      contentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true,
          contentObserver);
      contactsListenerRegistered = true;
    }

    if (!newUserListenerRegistered) {
      // Register for the new-user broadcast so we can clear the cache.
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.sylaza.beluga.ACTION_NEW_USER_FOR_CACHE");
      context.registerReceiver(newUserBroadcastReceiver, intentFilter);
      newUserListenerRegistered = true;
    }
  }

  private void onContactsChanged() {
    clearCache();
  }

  /**
   * Clears the cache and unregisters from notifications for contact changes. Next time someone
   * asks for merged contacts, we will call the server to get them.
   */
  synchronized void clearCache() {
    // Both listeners are unregistered too, so they stay active only while results may be cached.
    // The next cacheMergedContacts registers them again.
    cachedMergedContactResults.clear();
    if (contactsListenerRegistered) {
      ContentResolver contentResolver = context.getContentResolver();
      contentResolver.unregisterContentObserver(contentObserver);
      contactsListenerRegistered = false;
    }
    if (newUserListenerRegistered) {
      // The flag guard matters because unregisterReceiver throws IllegalArgumentException for a
      // receiver that is not registered.
      context.unregisterReceiver(newUserBroadcastReceiver);
      newUserListenerRegistered = false;
    }
  }
}
