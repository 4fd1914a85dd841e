/*
 * Serves the get_device_location operation by chaining a location task with a step that wraps its
 * LocationResult in a success OperationResult, then returns that chain as a deferred result. Any
 * other operation type throws IllegalArgumentException.
 */
package com.sylaza.beluga.location;

import android.os.Bundle;

import com.sylaza.beluga.async.Deferrable;
import com.sylaza.beluga.async.Deferred;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.DeferredOperationResult;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class LocationServiceHandler implements BelugaServiceHandler {

  private final Provider<LocationAsyncTask> locationAsyncTaskProvider;

  @Inject
  public LocationServiceHandler(Provider<LocationAsyncTask> locationAsyncTaskProvider) {
    this.locationAsyncTaskProvider = locationAsyncTaskProvider;
  }

  @Override
  public OperationResult handleOperation(String operationType, Bundle parameters)
      throws Exception {
    if ("get_device_location".equals(operationType)) {
      return handleGetDeviceLocation();
    } else {
      throw new IllegalArgumentException("Unknown operation type: " + operationType);
    }
  }

  private OperationResult handleGetDeviceLocation() {
    Deferred deferred = new Deferred();
    // A new task comes from the provider for each request.
    deferred.addCallback(locationAsyncTaskProvider.get());
    deferred.addCallback(new Deferrable() {
      @Override
      public Object callDeferred(Object result) {
        return OperationResult.forSuccess((LocationResult) result);
      }
    });

    // Firing with null starts the chain; the wrapped result is produced only when the location
    // task's own deferred completes.
    deferred.callback(null);

    return new DeferredOperationResult(deferred);
  }

}
