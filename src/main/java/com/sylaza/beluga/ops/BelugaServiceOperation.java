package com.sylaza.beluga.ops;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.server.BelugaService;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.IBelugaService;
import com.sylaza.beluga.server.ICompletionHandler;
import com.sylaza.beluga.server.OperationResult;

/**
 * Runs one operation at a time in BelugaService on behalf of an activity or a background runner.
 * It binds to the service, starts the operation, registers for its completion and hands the
 * result to the listener on the handler's thread. The saved state holds the operation id, so a
 * recreated activity can re-attach to an operation that is still running (the service keeps
 * results for 30 to 45 s after completion).
 */
public class BelugaServiceOperation {
    private static final String TAG = "BelugaServiceOperation";

    public enum State {
        /** Nothing started since creation or the last reset; start is allowed. */
        INIT,
        /** Started; the result has not arrived yet. */
        RUNNING,
        /** The result has arrived; reset before starting again. */
        COMPLETED,
    }

    public interface OnCompletedListener {
        public void onSucceeded(OperationResult result);

        public void onFailed(ServiceException exception);
    }

    private final Context context;
    private final Handler handler;
    private final ServiceConnection serviceConnection;

    private OnCompletedListener onCompletedListener;
    private OperationProgressIndicator progressIndicator;

    private State state = State.INIT;
    private String operationType;
    private Bundle operationParams;
    /** Set once the service has accepted the operation. */
    private String operationId;
    /** Bumped by reset, so a result for an abandoned operation is dropped. */
    private int generation;

    private boolean bound;
    private IBelugaService belugaService;

    public BelugaServiceOperation(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.serviceConnection = new ServiceConnection() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                onConnected(IBelugaService.Stub.asInterface(binder));
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onServiceDisconnected(ComponentName name) {
                onDisconnected();
            }
        };
    }

    public void setOnCompletedListener(OnCompletedListener onCompletedListener) {
        this.onCompletedListener = onCompletedListener;
    }

    public void setOperationProgressIndicator(OperationProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
        if (state == State.RUNNING) {
            progressIndicator.onOperationStarted();
        }
    }

    public synchronized State getOperationState() {
        return state;
    }

    public synchronized boolean isRunning() {
        return state == State.RUNNING;
    }

    /**
     * Params may be null for operations that take none. Ignored unless the state is INIT.
     */
    public void start(String type, Bundle params) {
        synchronized (this) {
            if (state != State.INIT) {
                BLog.w(TAG, "start(" + type + ") ignored in state " + state);
                return;
            }
            state = State.RUNNING;
            operationType = type;
            operationParams = params;
            operationId = null;
        }

        runInService();
    }

    /**
     * Back to INIT. The result of an operation still running is dropped when it comes.
     */
    public void reset() {
        synchronized (this) {
            generation++;
            state = State.INIT;
            operationType = null;
            operationParams = null;
            operationId = null;
        }

        if (progressIndicator != null) {
            progressIndicator.onOperationStopped();
        }
    }

    /**
     * Releases the service and the progress indicator. A result that arrives later is dropped;
     * the saved state lets a new activity pick the operation up again.
     */
    public void onActivityDestroyed() {
        synchronized (this) {
            generation++;
            belugaService = null;
        }

        if (progressIndicator != null) {
            progressIndicator.onOperationStopped();
        }

        if (bound) {
            bound = false;
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                BLog.w(TAG, "unbindService failed", e);
            }
        }
    }

    public synchronized Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putString("state", state.name());
        bundle.putString("operationType", operationType);
        bundle.putBundle("operationParams", operationParams);
        bundle.putString("operationId", operationId);
        return bundle;
    }

    /**
     * A RUNNING operation is re-attached by its id; one the service had not accepted yet is
     * started again.
     */
    public void onRestoreInstanceState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        synchronized (this) {
            // A saved state with nothing running leaves an operation this instance started since
            // (onRestoreInstanceState comes after onCreate and onStart).
            if (state == State.RUNNING && !State.RUNNING.name().equals(savedState.getString("state"))) {
                return;
            }
            generation++;
            state = State.valueOf(savedState.getString("state"));
            operationType = savedState.getString("operationType");
            operationParams = savedState.getBundle("operationParams");
            operationId = savedState.getString("operationId");
            if (state != State.RUNNING) {
                return;
            }
        }

        runInService();
    }

    /**
     * Shows the progress indicator and sends the RUNNING operation to the service, at once if it
     * is connected, else once the binding connects.
     */
    private void runInService() {
        if (progressIndicator != null) {
            progressIndicator.onOperationStarted();
        }

        IBelugaService service = ensureBound();
        if (service != null) {
            sendToService(service);
        }
    }

    /**
     * Returns the service if already connected; otherwise binds and returns null, and the
     * connection callback sends the operation.
     */
    private IBelugaService ensureBound() {
        synchronized (this) {
            if (belugaService != null) {
                return belugaService;
            }
        }

        if (!bound) {
            bound = true;
            Intent intent = new Intent(context, BelugaService.class);
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                BLog.w(TAG, "bindService failed");
                bound = false;
                deliverResult(currentGeneration(), OperationResult.forError(ErrorCode.OTHER));
            }
        }
        return null;
    }

    private synchronized int currentGeneration() {
        return generation;
    }

    private void onConnected(IBelugaService service) {
        synchronized (this) {
            belugaService = service;
        }

        if (service == null) {
            BLog.w(TAG, "Bound to BelugaService without a binder");
            deliverResult(currentGeneration(), OperationResult.forError(ErrorCode.OTHER));
            return;
        }

        sendToService(service);
    }

    /**
     * The service went away with the operation's queue, so a running operation can't complete.
     */
    private void onDisconnected() {
        synchronized (this) {
            belugaService = null;
        }
        deliverResult(currentGeneration(), OperationResult.forError(ErrorCode.OTHER));
    }

    /**
     * Starts the operation in the service unless it already has an id, then registers for its
     * result.
     */
    private void sendToService(IBelugaService service) {
        final int myGeneration;
        String type;
        Bundle params;
        String id;
        synchronized (this) {
            if (state != State.RUNNING) {
                return;
            }
            myGeneration = generation;
            type = operationType;
            params = operationParams;
            id = operationId;
        }

        try {
            if (id == null) {
                id = service.startOperation(type, params);
                synchronized (this) {
                    if (myGeneration != generation) {
                        return;
                    }
                    operationId = id;
                }
            }

            boolean known = service.registerCompletionHandler(id, new ICompletionHandler.Stub() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onOperationCompleted(OperationResult result) {
                    deliverResult(myGeneration, result);
                }
            });

            // The service no longer knows the id, e.g. the result was dropped while the activity
            // was being recreated.
            if (!known) {
                BLog.w(TAG, "Operation " + id + " (" + type + ") unknown to the service");
                deliverResult(myGeneration, OperationResult.forError(ErrorCode.OTHER));
            }
        } catch (RemoteException e) {
            BLog.w(TAG, "Calling BelugaService failed", e);
            deliverResult(myGeneration, OperationResult.forError(ErrorCode.OTHER));
        }
    }

    /**
     * Posts the result to the handler's thread, where it completes the operation if it is still
     * the one running.
     */
    private void deliverResult(final int resultGeneration, final OperationResult result) {
        handler.post(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                synchronized (BelugaServiceOperation.this) {
                    if (resultGeneration != generation || state != State.RUNNING) {
                        return;
                    }
                    state = State.COMPLETED;
                    operationId = null;
                }

                if (progressIndicator != null) {
                    progressIndicator.onOperationStopped();
                }

                OnCompletedListener listener = onCompletedListener;
                if (listener == null) {
                    return;
                }
                if (result.success()) {
                    listener.onSucceeded(result);
                } else {
                    listener.onFailed(new ServiceException(result));
                }
            }
        });
    }
}
