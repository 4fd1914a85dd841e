package com.sylaza.beluga.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sylaza.beluga.async.Deferrable;
import com.sylaza.beluga.async.Deferred;
import com.sylaza.beluga.debug.BLog;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Not meant to be instantiated directly or injected.  It should only be created
 * through {@link BelugaLocationManager}.
 */
class InternalLocationAsyncTask implements Deferrable {
  private static final String tag = "InternalLocationAsyncTask";

  /**
   * After 5000 ms listening stops and the best fix so far is geocoded, or the fetch fails.
   */
  private static final int LOCATION_TIMER = 5000;
  private static final int TWO_MINUTES = 1000 * 60 * 2;

  private final Context context;

  private final LocationManager locationManager;

  private final BelugaLocationManager belugaLocationManager;

  private final Handler handler;

  private MyLocationListener locationListener;

  private Location lastLocation;

  private Deferred deferred;

  private GeocodingAsyncTask geocodingTask;

  @Inject
  InternalLocationAsyncTask(Context context, LocationManager locationManager,
      BelugaLocationManager belugaLocationManager) {
    this.context = context;
    // The timer runs on the main thread: it may end the operation, which the service queue
    // requires to happen off the queue thread this is created on.
    this.handler = new Handler(Looper.getMainLooper());

    this.locationManager = locationManager;
    this.belugaLocationManager = belugaLocationManager;

    // Seeded from the manager, so a fix from an earlier fetch competes with new ones and can
    // satisfy the timer if under two minutes old.
    lastLocation = belugaLocationManager.getLastLocation();

    locationListener = new MyLocationListener();
  }

  @Override
  public Object callDeferred(Object mightBeDone) {
    // The returned Deferred completes only after the timer fires and geocoding ends, or errs when
    // no fix is usable.
    this.deferred = new Deferred();

    // Network and GPS feed one listener with no minimum time or distance, so every fix is compared
    // and the best kept.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
        0, /* minTime */ 0f, /* minDistance */
        locationListener);

    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        0, /* minTime */ 0f, /* minDistance */
        locationListener);

    // The Handler is on the main looper (see the constructor), so the timer runs there.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        onLocationTimer();
      }
    }, LOCATION_TIMER);

    return deferred;
  }

  private void unregisterLocationUpdates() {
    locationManager.removeUpdates(locationListener);
  }

  private void onNewLocation(Location newLocation) {
    // Each improvement is also pushed to the manager, so getLastLocation reflects it before this
    // fetch completes.
    if (isBetterLocation(newLocation, lastLocation)) {
      belugaLocationManager.setLastLocation(newLocation);
      lastLocation = newLocation;
      // A fix within 100 metres stops listening early; the result is still delivered only when the
      // timer fires.
      if (newLocation.hasAccuracy() && newLocation.getAccuracy() < 100) {
        // Stop listening for more location updates if we have one with good accuracy.
        unregisterLocationUpdates();
      }
    }
  }

  private void onLocationTimer() {
    unregisterLocationUpdates();

    // For example, if the best fix is older than 120000 ms at the 5-second mark, the fetch fails
    // even though a fix exists.
    if (lastLocation == null || System.currentTimeMillis() - lastLocation.getTime() > TWO_MINUTES) {
      // If we got no location in 5 seconds, or our location is older than 2 minutes
      // then fail.
      deferred.errback(null);
    } else {
      // The guard keeps geocoding to one run per task.
      if (geocodingTask == null) {
        startGeocoding();
      }
    }
  }

  private void startGeocoding() {
    this.geocodingTask = new GeocodingAsyncTask();
    geocodingTask.execute(lastLocation);
  }

  /**
   * The address is null when geocoding failed or found nothing; the location is delivered either
   * way.
   */
  private void onGeocoded(Address geocodingResult) {
    deferred.callback(new LocationResult(lastLocation, geocodingResult));
    deferred = null;
  }

  /**
   * Decides whether a new location fix is better than the current best one,
   * weighing its age, accuracy and provider.
   */
  private boolean isBetterLocation(Location location, Location currentBestLocation) {
    long currentTimeMillis = System.currentTimeMillis();

    boolean betterLocation;
    // A fix older than two minutes is never better, even when there is no current best.
    if (currentTimeMillis - location.getTime() > TWO_MINUTES) {
      betterLocation = false;
    } else if (currentBestLocation == null) {
      // A new location is always better than no location
      betterLocation = true;
    } else {
      // Check whether the new location fix is newer or older
      long timeDelta = location.getTime() - currentBestLocation.getTime();
      boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
      boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
      boolean isNewer = timeDelta > 0;

      // If it's been more than two minutes since the current location, use the new location
      // because the user has likely moved
      if (isSignificantlyNewer) {
        betterLocation = true;
        // If the new location is more than two minutes older, it must be worse
      } else if (isSignificantlyOlder) {
        betterLocation = false;
      } else {
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
            currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
          betterLocation = true;
        } else if (isNewer && !isLessAccurate) {
          betterLocation = true;
        } else {
          // A newer fix that is at most 200 metres less accurate still wins if it comes from the
          // same provider; for example, 250 m after 100 m from GPS (delta 150) is taken.
          betterLocation = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
      }
    }
    return betterLocation;
  }

  /**
   * Two null providers count as the same.
   */
  private boolean isSameProvider(String provider1, String provider2) {
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

  private class GeocodingAsyncTask extends AsyncTask<Location, Void, List<Address>> {
    @Override
    protected List<Address> doInBackground(Location... location) {
      Location argument = location[0];
      Geocoder geocoder = new Geocoder(context);
      List<Address> addresses;
      try {
        // At most one address is requested.
        addresses = geocoder.getFromLocation(argument.getLatitude(), argument.getLongitude(), 1);
      } catch (IOException e) {
        BLog.i(tag, "Failed to geocode", e);
        // An IO failure becomes an empty list so onPostExecute still delivers a result, with a
        // null address.
        addresses = Collections.emptyList();
      }
      return addresses;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
      onGeocoded(addresses != null && addresses.size() > 0 ? addresses.get(0) : null);
    }
  }
  private class MyLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
      InternalLocationAsyncTask.this.onNewLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
  }
}
