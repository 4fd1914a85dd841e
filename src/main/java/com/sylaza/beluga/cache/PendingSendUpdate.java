package com.sylaza.beluga.cache;

import android.os.Bundle;
import android.os.Handler;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

/**
 * One update being sent in the background, kept by SendUpdateManager so it outlives the pod
 * screen. A failure that may pass (no connection, a server error) is retried after a growing
 * delay; after MAX_AUTOMATIC_RETRIES such retries, or on any other failure, the send stops in
 * FAILED, where the user can retry or cancel it. It leaves SendUpdateManager once sent or
 * cancelled. Used on the main thread.
 */
public class PendingSendUpdate {
    public interface Factory {
        PendingSendUpdate create(OutgoingUpdate outgoingUpdate);
    }

    public enum State {
        /** Created, start not called yet. */
        INIT,
        SENDING,
        /** A temporary failure; the next attempt is at getNextRetryTimeMs. */
        DELAYED_RETRY,
        /** Stopped; only retryNow or cancel move it on. */
        FAILED,
        SENT,
        CANCELLED,
    }

    public interface OnSendUpdateListener {
        public void onSendSucceeded(PendingSendUpdate pendingSendUpdate);

        public void onTemporarySendFailure(PendingSendUpdate pendingSendUpdate);

        public void onSendFailed(PendingSendUpdate pendingSendUpdate);

        public void onSendCancelled(PendingSendUpdate pendingSendUpdate);
    }

    private static final int MAX_AUTOMATIC_RETRIES = 5;

    /** Doubles with each retry: 5, 10, 20, 40, 80 s. */
    private static final long FIRST_RETRY_DELAY_MS = 5 * 1000L;

    private final OutgoingUpdate outgoingUpdate;
    private final SendUpdateManager sendUpdateManager;
    private final BelugaServiceOperation sendOperation;
    private final Handler handler;
    private final List<OnSendUpdateListener> listeners = Lists.newArrayList();
    private final Runnable retryRunnable;

    private State state = State.INIT;
    private int retriesDone;
    private long nextRetryTimeMs = -1L;

    @Inject
    public PendingSendUpdate(@Assisted OutgoingUpdate outgoingUpdate,
            SendUpdateManager sendUpdateManager,
            @FromApplication BelugaServiceOperation sendOperation,
            Handler handler) {
        this.outgoingUpdate = outgoingUpdate;
        this.sendUpdateManager = sendUpdateManager;
        this.sendOperation = sendOperation;
        this.handler = handler;
        this.retryRunnable = new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                send();
            }
        };

        sendOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void onSucceeded(OperationResult result) {
                PendingSendUpdate.this.sendOperation.reset();
                onSent();
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onFailed(ServiceException exception) {
                PendingSendUpdate.this.sendOperation.reset();
                onSendError(exception);
            }
        });
    }

    public void start() {
        if (state != State.INIT) {
            throw new IllegalStateException("Already started: " + state);
        }
        send();
    }

    public String getPodId() {
        return outgoingUpdate.getPodId();
    }

    public OutgoingUpdate getOutgoingUpdate() {
        return outgoingUpdate;
    }

    public State getState() {
        return state;
    }

    /**
     * Wall-clock ms of the next automatic attempt; meaningful in DELAYED_RETRY.
     */
    public long getNextRetryTimeMs() {
        return nextRetryTimeMs;
    }

    /**
     * Sends at once from DELAYED_RETRY or FAILED; from FAILED the automatic retries start over.
     */
    public void retryNow() {
        if (state == State.DELAYED_RETRY || state == State.FAILED) {
            handler.removeCallbacks(retryRunnable);
            if (state == State.FAILED) {
                retriesDone = 0;
            }
            send();
        }
    }

    /**
     * Stops the send. An attempt already with the service may still reach the server; its result
     * is ignored.
     */
    public void cancel() {
        if (state == State.SENT || state == State.CANCELLED) {
            return;
        }
        handler.removeCallbacks(retryRunnable);
        sendOperation.reset();
        state = State.CANCELLED;
        end();
        for (OnSendUpdateListener listener : ImmutableList.copyOf(listeners)) {
            listener.onSendCancelled(this);
        }
    }

    public void addListener(OnSendUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnSendUpdateListener listener) {
        listeners.remove(listener);
    }

    private void send() {
        state = State.SENDING;
        nextRetryTimeMs = -1L;
        Bundle params = new Bundle();
        params.putParcelable("outgoingUpdate", outgoingUpdate);
        sendOperation.start("send", params);
    }

    private void onSent() {
        if (state != State.SENDING) {
            return;
        }
        state = State.SENT;
        end();
        for (OnSendUpdateListener listener : ImmutableList.copyOf(listeners)) {
            listener.onSendSucceeded(this);
        }
    }

    private void onSendError(ServiceException exception) {
        if (state != State.SENDING) {
            return;
        }
        ErrorCode errorCode = exception.getErrorCode();
        boolean temporary = errorCode == ErrorCode.CONNECTION_FAILURE
                || errorCode == ErrorCode.HTTP_500_CLASS;

        if (temporary && retriesDone < MAX_AUTOMATIC_RETRIES) {
            long delayMs = FIRST_RETRY_DELAY_MS << retriesDone;
            retriesDone++;
            state = State.DELAYED_RETRY;
            nextRetryTimeMs = System.currentTimeMillis() + delayMs;
            handler.postDelayed(retryRunnable, delayMs);
            for (OnSendUpdateListener listener : ImmutableList.copyOf(listeners)) {
                listener.onTemporarySendFailure(this);
            }
        } else {
            state = State.FAILED;
            // The service is not needed until the user retries.
            sendOperation.onActivityDestroyed();
            for (OnSendUpdateListener listener : ImmutableList.copyOf(listeners)) {
                listener.onSendFailed(this);
            }
        }
    }

    /**
     * Sent or cancelled: the pod may start its next send.
     */
    private void end() {
        sendOperation.onActivityDestroyed();
        sendUpdateManager.removePendingSend(this);
    }
}
