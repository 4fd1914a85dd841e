package com.sylaza.beluga.debug;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Times nested sections of work on one thread. A thread starts a trace with initCurrentTrace(),
 * each section is timed by a Tracer from startTracer() until stop(), and the trace is printed as
 * an indented list of the sections that took at least the trace's threshold. Tracers started on a
 * thread without a current trace only measure time.
 */
public class Tracer {
    private static final ThreadLocal<Trace> currentTrace = new ThreadLocal<Trace>();

    private final Trace trace;
    private final String name;
    private final int depth;
    private final long startNanos;
    private long elapsedMs = -1;
    private long thresholdMs;

    private Tracer(Trace trace, String name, int depth) {
        this.trace = trace;
        this.name = name;
        this.depth = depth;
        this.startNanos = System.nanoTime();
    }

    /**
     * Starts a new trace on the current thread. Sections shorter than thresholdMs are left out of
     * the printed trace unless their stop() call gives another threshold.
     */
    public static void initCurrentTrace(long thresholdMs) {
        currentTrace.set(new Trace(thresholdMs));
    }

    public static Tracer startTracer(String name) {
        Trace trace = currentTrace.get();
        if (trace == null) {
            return new Tracer(null, name, 0);
        }
        Tracer tracer = new Tracer(trace, name, trace.depth);
        trace.tracers.add(tracer);
        trace.depth++;
        return tracer;
    }

    /**
     * Stops timing and returns the elapsed time in milliseconds.
     */
    public long stop() {
        return stop(trace != null ? trace.thresholdMs : 0L);
    }

    /**
     * Stops timing, leaving this section out of the printed trace if it took less than
     * thresholdMs, and returns the elapsed time in milliseconds.
     */
    public long stop(long thresholdMs) {
        if (elapsedMs < 0) {
            elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
            this.thresholdMs = thresholdMs;
            if (trace != null) {
                trace.depth = depth;
            }
        }
        return elapsedMs;
    }

    /**
     * Returns the current thread's trace, one section per line, or "" if there is none.
     */
    public static String getFormattedThreadTrace() {
        Trace trace = currentTrace.get();
        if (trace == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Tracer tracer : trace.tracers) {
            if (tracer.elapsedMs >= 0 && tracer.elapsedMs < tracer.thresholdMs) {
                continue;
            }
            for (int i = 0; i < tracer.depth; i++) {
                sb.append("  ");
            }
            sb.append(tracer.name).append(": ");
            if (tracer.elapsedMs >= 0) {
                sb.append(tracer.elapsedMs).append(" ms");
            } else {
                sb.append("(not stopped)");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static void clearCurrentTrace() {
        currentTrace.remove();
    }

    /**
     * Logs the current thread's trace under tag, then clears it.
     */
    public static void clearAndPrintCurrentTrace(String tag) {
        BLog.i(tag, "Thread trace:\n" + getFormattedThreadTrace());
        clearCurrentTrace();
    }

    private static class Trace {
        final long thresholdMs;
        final List<Tracer> tracers = Lists.newArrayList();
        int depth;

        Trace(long thresholdMs) {
            this.thresholdMs = thresholdMs;
        }
    }
}
