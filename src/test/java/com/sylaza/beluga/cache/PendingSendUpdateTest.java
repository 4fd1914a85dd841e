/*
 * Checks PendingSendUpdate's retry and give-up rules through SendUpdateManager, with the service
 * replaced by ScriptedOperation. ScriptedOperation counts sends and lets the test answer each one
 * by hand. The factory in setUp builds one scripted operation per pending send and records every
 * listener event in heard. Together this lets each test check state, send count, retry timing on
 * the main looper and event order. Connection failures and HTTP 500-class errors retry with
 * doubling delays, while an HTTP 400 error fails at once.
 */
package com.sylaza.beluga.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sylaza.beluga.cache.PendingSendUpdate.State;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The retry and give-up rules, with the service's answers played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PendingSendUpdateTest {
    /** Records each send and lets the test answer it. */
    private static class ScriptedOperation extends BelugaServiceOperation {
        /**
         * Counts every start call, including retries made on the same operation.
         */
        int sends;
        /**
         * The captured listener is called directly by fail and succeed, so the state change can be
         * seen on the very next line.
         */
        OnCompletedListener listener;

        ScriptedOperation() {
            super(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        }

        @Override
        public void setOnCompletedListener(OnCompletedListener listener) {
            this.listener = listener;
        }

        @Override
        public void start(String type, Bundle params) {
            assertEquals("send", type);
            sends++;
        }

        /**
         * Wraps the error code in a failed OperationResult, the way a service failure is reported.
         */
        void fail(ErrorCode code) {
            listener.onFailed(new ServiceException(OperationResult.forError(code)));
        }

        void succeed() {
            listener.onSucceeded(OperationResult.forSuccess());
        }
    }

    private final List<ScriptedOperation> operations = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private SendUpdateManager manager;

    @Before
    public void setUp() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The factory needs the manager, which does not exist until its constructor returns. This
        // holder is filled in just after construction.
        final SendUpdateManager[] self = new SendUpdateManager[1];
        manager = new SendUpdateManager(new PendingSendUpdate.Factory() {
            @Override
            public PendingSendUpdate create(OutgoingUpdate outgoingUpdate) {
                ScriptedOperation operation = new ScriptedOperation();
                operations.add(operation);
                // Every pending send shares one handler on the main looper, so idleFor in the
                // tests drives the retry timer.
                PendingSendUpdate pending = new PendingSendUpdate(outgoingUpdate, self[0], operation, handler);
                pending.addListener(new PendingSendUpdate.OnSendUpdateListener() {
                    @Override
                    public void onSendSucceeded(PendingSendUpdate p) {
                        heard.add("sent");
                    }

                    @Override
                    public void onTemporarySendFailure(PendingSendUpdate p) {
                        heard.add("temporary");
                    }

                    @Override
                    public void onSendFailed(PendingSendUpdate p) {
                        heard.add("failed");
                    }

                    @Override
                    public void onSendCancelled(PendingSendUpdate p) {
                        heard.add("cancelled");
                    }
                });
                return pending;
            }
        });
        self[0] = manager;
    }

    /**
     * Each pod holds at most one pending send, so the pod id is the key the manager looks it up
     * by.
     */
    private PendingSendUpdate send(String podId) {
        return manager.startAsyncSend(new OutgoingUpdateBuilder().setPodId(podId).setText("hi").build());
    }

    @Test
    public void temporaryFailuresRetryAfterDoublingDelaysThenGiveUp() {
        PendingSendUpdate pending = send("p1");
        ScriptedOperation operation = operations.get(0);
        assertEquals(State.SENDING, pending.getState());
        // The delays run 5000, 10000, 20000, 40000 and 80000 ms across the five temporary
        // failures, alternating connection and HTTP 500-class errors.
        long delay = 5000;
        for (int retry = 0; retry < 5; retry++) {
            operation.fail(retry % 2 == 0 ? ErrorCode.CONNECTION_FAILURE : ErrorCode.HTTP_500_CLASS);
            assertEquals(State.DELAYED_RETRY, pending.getState());
            // Allows 1 s for time that passes between the failure and reading the clock.
            assertEquals(delay, pending.getNextRetryTimeMs() - System.currentTimeMillis(), 1000);
            // 100 ms before the retry is due, no new send has happened. After those last 100 ms
            // the send restarts and the count rises by one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 100));
            assertEquals(retry + 1, operation.sends);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(State.SENDING, pending.getState());
            assertEquals(retry + 2, operation.sends);
            delay *= 2;
        }
        // The sixth temporary failure stops; the pod keeps its send until it is retried or cancelled.
        operation.fail(ErrorCode.CONNECTION_FAILURE);
        assertEquals(State.FAILED, pending.getState());
        // The failed send stays registered under its pod. A second send for that pod throws
        // IllegalStateException.
        assertSame(pending, manager.getPendingAsyncSend("p1"));
        try {
            send("p1");
            fail("a pod sends one update at a time");
        } catch (IllegalStateException expected) {
        }

        // Retrying from FAILED starts the automatic retries over; a success ends the send.
        pending.retryNow();
        // retryNow restarts at once: six sends before, seven now.
        assertEquals(7, operation.sends);
        operation.fail(ErrorCode.HTTP_500_CLASS);
        assertEquals(State.DELAYED_RETRY, pending.getState());
        // In DELAYED_RETRY, retryNow sends immediately without waiting for the 5 s timer.
        pending.retryNow();
        operation.succeed();
        assertEquals(State.SENT, pending.getState());
        assertNull(manager.getPendingAsyncSend("p1"));
        // Events 0–4 are the five "temporary" ones, so index 5 is the give-up.
        assertEquals("failed", heard.get(5));
        assertEquals("sent", heard.get(heard.size() - 1));
    }

    @Test
    public void otherFailuresStopAtOnceAndCancelEndsTheSend() {
        PendingSendUpdate pending = send("p2");
        ScriptedOperation operation = operations.get(0);
        operation.fail(ErrorCode.HTTP_400_OTHER);
        assertEquals(State.FAILED, pending.getState());
        assertEquals(1, operation.sends);

        // A send that failed on an HTTP 400 error can still be retried by hand, and a later
        // temporary error puts it into DELAYED_RETRY.
        pending.retryNow();
        operation.fail(ErrorCode.CONNECTION_FAILURE);
        assertEquals(State.DELAYED_RETRY, pending.getState());
        pending.cancel();
        assertEquals(State.CANCELLED, pending.getState());
        assertNull(manager.getPendingAsyncSend("p2"));
        // Neither the timer nor a late answer moves a cancelled send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        operation.succeed();
        assertEquals(State.CANCELLED, pending.getState());
        // Only the first send and the manual retry ran. Idling 10 s passed the 5 s retry delay,
        // and the late success added no "sent".
        assertEquals(2, operation.sends);
        assertEquals(java.util.Arrays.asList("failed", "temporary", "cancelled"), heard);

        // The pod may send again.
        send("p2");
        // The new send builds a new operation through the factory.
        assertEquals(2, operations.size());
    }
}
