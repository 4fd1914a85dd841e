package com.sylaza.beluga.common;

import android.os.PowerManager;
import android.os.SystemClock;

import com.sylaza.beluga.annotations.FromApplication;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Hands out wake locks that keep count of how long they have been held, for the diagnostics
 * screen. The manager holds its wake locks weakly; the time of those that have been garbage
 * collected is summed in getTotalTimeMsForDisposedWakeLocks().
 */
public class BelugaWakeLockManager {
    private final PowerManager powerManager;
    private final List<WakeLockReference> wakeLocks = Lists.newArrayList();
    private final ReferenceQueue<WakeLock> disposedQueue = new ReferenceQueue<WakeLock>();
    private long totalTimeMsForDisposedWakeLocks;

    @Inject
    BelugaWakeLockManager(@FromApplication PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    /**
     * Makes a wake lock of the given PowerManager level and flags.
     */
    public synchronized WakeLock newWakeLock(int flags, String tag) {
        pruneDisposed();
        WakeLock wakeLock = new WakeLock(powerManager.newWakeLock(flags, tag), tag);
        wakeLocks.add(new WakeLockReference(wakeLock, disposedQueue));
        return wakeLock;
    }

    /**
     * Returns the wake locks still in use.
     */
    public synchronized Iterable<WakeLock> getWakelocks() {
        pruneDisposed();
        List<WakeLock> ret = Lists.newArrayListWithCapacity(wakeLocks.size());
        for (WakeLockReference ref : wakeLocks) {
            WakeLock wakeLock = ref.get();
            if (wakeLock != null) {
                ret.add(wakeLock);
            }
        }
        return ret;
    }

    public synchronized long getTotalTimeMsForDisposedWakeLocks() {
        pruneDisposed();
        return totalTimeMsForDisposedWakeLocks;
    }

    private void pruneDisposed() {
        WakeLockReference ref;
        while ((ref = (WakeLockReference) disposedQueue.poll()) != null) {
            totalTimeMsForDisposedWakeLocks += ref.timing.getTotalTimeMs();
            wakeLocks.remove(ref);
        }
    }

    /**
     * A reference-counted wake lock: the first acquire() takes the platform lock and the matching
     * last release() lets it go. A release() with nothing acquired is counted, not passed on.
     */
    public static class WakeLock {
        private final PowerManager.WakeLock wakeLock;
        private final String tag;
        private final Timing timing = new Timing();
        private int refCount;
        private int countUnderRefs;

        WakeLock(PowerManager.WakeLock wakeLock, String tag) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            wakeLock.setReferenceCounted(false);
        }

        public synchronized void acquire() {
            if (refCount == 0) {
                wakeLock.acquire();
                timing.start();
            }
            refCount++;
        }

        public synchronized void release() {
            if (refCount == 0) {
                countUnderRefs++;
                return;
            }
            refCount--;
            if (refCount == 0) {
                timing.stop();
                wakeLock.release();
            }
        }

        /**
         * The total time this lock has been held, including the current hold.
         */
        public synchronized long getTotalTimeMs() {
            return timing.getTotalTimeMs();
        }

        public String getTag() {
            return tag;
        }

        /**
         * The number of release() calls that came with nothing acquired.
         */
        public synchronized int getCountUnderRefs() {
            return countUnderRefs;
        }
    }

    /**
     * Kept apart from the WakeLock, so that its time can still be read after the WakeLock is gone.
     */
    private static class Timing {
        private long totalTimeMs;
        private long heldSinceMs = -1;

        synchronized void start() {
            heldSinceMs = SystemClock.elapsedRealtime();
        }

        synchronized void stop() {
            if (heldSinceMs >= 0) {
                totalTimeMs += SystemClock.elapsedRealtime() - heldSinceMs;
                heldSinceMs = -1;
            }
        }

        synchronized long getTotalTimeMs() {
            long ret = totalTimeMs;
            if (heldSinceMs >= 0) {
                ret += SystemClock.elapsedRealtime() - heldSinceMs;
            }
            return ret;
        }
    }

    private static class WakeLockReference extends WeakReference<WakeLock> {
        final Timing timing;

        WakeLockReference(WakeLock wakeLock, ReferenceQueue<WakeLock> queue) {
            super(wakeLock, queue);
            this.timing = wakeLock.timing;
        }
    }
}
