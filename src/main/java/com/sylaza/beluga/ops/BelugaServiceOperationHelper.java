package com.sylaza.beluga.ops;

import android.os.Bundle;
import android.os.RemoteException;

import com.sylaza.beluga.server.IBelugaService;
import com.sylaza.beluga.server.ICompletionHandler;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one operation and blocks the calling thread until its result arrives. Uses the stub of the
 * running BelugaService directly, so it must not be called on the main thread or on the queue
 * thread the operation runs on.
 */
public class BelugaServiceOperationHelper {
    private final Provider<IBelugaService.Stub> belugaServiceProvider;

    @Inject
    public BelugaServiceOperationHelper(Provider<IBelugaService.Stub> belugaServiceProvider) {
        this.belugaServiceProvider = belugaServiceProvider;
    }

    /**
     * Returns the successful result. Throws ServiceException when the operation fails,
     * TimeoutException when no result comes within timeoutSeconds, and IllegalStateException
     * when the service is not running.
     */
    public OperationResult runOperationSynchronously(String type, Bundle params,
            int timeoutSeconds) throws ServiceException, TimeoutException, InterruptedException,
            RemoteException {
        IBelugaService.Stub belugaService = belugaServiceProvider.get();
        if (belugaService == null) {
            throw new IllegalStateException("BelugaService is not running");
        }

        final AtomicReference<OperationResult> resultRef = new AtomicReference<OperationResult>();
        final CountDownLatch latch = new CountDownLatch(1);

        String id = belugaService.startOperation(type, params);
        boolean known = belugaService.registerCompletionHandler(id, new ICompletionHandler.Stub() {
            @Override
            public void onOperationCompleted(OperationResult result) {
                resultRef.set(result);
                latch.countDown();
            }
        });
        if (!known) {
            throw new IllegalStateException("Operation " + id + " unknown to the service");
        }

        if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
            throw new TimeoutException("No result for " + type + " after " + timeoutSeconds + " s");
        }

        OperationResult result = resultRef.get();
        if (!result.success()) {
            throw new ServiceException(result);
        }
        return result;
    }
}
