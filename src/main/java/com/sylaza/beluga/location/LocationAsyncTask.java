package com.sylaza.beluga.location;

import com.sylaza.beluga.async.Deferrable;
import com.sylaza.beluga.async.Deferred;
import com.google.inject.Inject;

/**
 * A deferred task that gets a current location.  It's not meant to be instantiated directly:
 * use {@link BelugaLocationManager} instead to capture location info.  But, since we want to 
 * manage the sequencing of asyncness, we can just use
 * {@link BelugaLocationManager#waitForLocation(Deferred)} and chain results off of that.
 */
public class LocationAsyncTask implements Deferrable {

  private final BelugaLocationManager belugaLocationManager;

  @Inject
  public LocationAsyncTask(BelugaLocationManager belugaLocationManager) {
    this.belugaLocationManager = belugaLocationManager;
  }

  @Override
  public Object callDeferred(Object mightBeDone) {
    Deferred deferred = new Deferred();
    belugaLocationManager.waitForLocation(deferred);
    return deferred;
  }

}
