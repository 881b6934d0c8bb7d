/*
 * Tracks the health of each source id and uses it to filter and order sources. recordSuccess and
 * recordFailure update a per-source BreakerState while holding that state's monitor; isAvailable
 * and score read it, and rankSources combines both. Failures move a source to DEGRADED, and after
 * enough of them, or at once on code 7, to TRIPPED with a cooldown that lengthens with each trip.
 * A success resets everything. A fair semaphore per source separately caps concurrent probe calls.
 */
package com.zalveria.source;

import androidx.core.app.q_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Per-source circuit breaker with graduated cooldowns.
 */
public final class CircuitBreaker {
    public final LongSupplier clock;
    public final int maxFailures;
    public final int maxProbes;
    public final ConcurrentHashMap<String, BreakerState> states = new ConcurrentHashMap<>();

    /**
     * Thresholds are fixed: three failures trip the breaker, each source gets six probe permits,
     * and the clock is wall time in milliseconds.
     */
    public CircuitBreaker() {
        this.clock = System::currentTimeMillis;
        this.maxFailures = Math.max(1, 3);
        this.maxProbes = Math.max(1, 6);
    }

    public boolean isAvailable(String sourceId) {
        // Uses get rather than state(), so an unseen id creates no entry and counts as available.
        BreakerState breaker = states.get(sourceId);
        if (breaker == null) return true;
        synchronized (breaker) {
            // A TRIPPED source becomes available once the clock reaches cooldownUntil, even though
            // its state stays TRIPPED until the next recorded outcome.
            return !"TRIPPED".equals(breaker.state) || clock.getAsLong() >= breaker.cooldownUntil;
        }
    }

    public boolean tryAcquireProbe(long timeoutMillis, String sourceId) {
        BreakerState breaker = state(sourceId);
        try {
            // A negative timeout is clamped to 0, so the call returns at once if no permit is
            // free.
            return breaker.probes.tryAcquire(Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers still see it, then reports that no permit was
            // taken.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void releaseProbe(String sourceId) {
        BreakerState breaker = state(sourceId);
        // Releasing only while below maxProbes keeps the permit count from rising past the cap
        // when release is called without a matching acquire.
        if (breaker.probes.availablePermits() < maxProbes) {
            breaker.probes.release();
        }
    }

    public void recordSuccess(long latencyMillis, String sourceId) {
        BreakerState breaker = state(sourceId);
        // Latency is clamped to at least 1 because an average of 0 means no sample yet. For
        // example, a first sample of 1000 sets the average to 1000, and a later 2000 gives
        // 1000*0.7 + 2000*0.3 = 1300.
        long safeLatency = Math.max(1, latencyMillis);
        synchronized (breaker) {
            breaker.failures = 0;
            breaker.trips = 0;
            breaker.cooldownUntil = 0L;
            breaker.state = "HEALTHY";
            breaker.lastError = "";
            breaker.latencyEwma = breaker.latencyEwma == 0L
                    ? safeLatency
                    : Math.round(breaker.latencyEwma * 0.7d + safeLatency * 0.3d);
            // Moves reliability a quarter of the way toward 1, so 0.75 becomes 0.8125.
            breaker.reliability = breaker.reliability * 0.75d + 0.25d;
        }
    }

    public void recordFailure(String sourceId, int code, long latencyMillis) {
        // Codes 1 and 6 leave the breaker untouched; code 4 only feeds the latency average.
        if (code == 1 || code == 6) return;
        BreakerState breaker = state(sourceId);
        long now = clock.getAsLong();
        synchronized (breaker) {
            if (latencyMillis > 0) {
                breaker.latencyEwma = breaker.latencyEwma == 0L
                        ? latencyMillis
                        : Math.round(breaker.latencyEwma * 0.7d + latencyMillis * 0.3d);
            }
            if (code == 4) return;
            breaker.lastError = code == 0 ? "UNAVAILABLE" : q_2.v(code);
            // Decays reliability toward 0, so 1.0 becomes 0.75 after one failure.
            breaker.reliability *= 0.75d;
            breaker.failures += 1;
            boolean challenge = code == 7;
            // Tripping does not reset failures, so once three failures have tripped the breaker,
            // every later failure trips it again. Cooldowns step through COOLDOWNS_MS: 5 minutes
            // on the first trip, 30 minutes on the second, and 2 hours after that, until a success
            // sets trips back to 0.
            if (challenge || breaker.failures >= maxFailures) {
                long cooldown = COOLDOWNS_MS[Math.min(breaker.trips, COOLDOWNS_MS.length - 1)];
                breaker.cooldownUntil = now + cooldown;
                breaker.trips = Math.min(COOLDOWNS_MS.length - 1, breaker.trips + 1);
                breaker.state = "TRIPPED";
            } else {
                breaker.state = "DEGRADED";
            }
        }
    }

    /**
     * Higher scores rank first. For example, priority 10, reliability 0.75, a 1300 ms average and
     * one failure give 10 + 18.75 - 6.5 - 12 = 10.25. An unseen source gets a flat bonus of 20,
     * and the latency penalty stops at 20 once the average reaches 4000 ms.
     */
    public double score(MusicSource source) {
        if (source == null) return -1_000_000_000D;
        BreakerState breaker = states.get(source.getSourceId());
        double priority = source.getPriority();
        if (breaker == null) return priority + 20D;

        synchronized (breaker) {
            long now = clock.getAsLong();
            if ("TRIPPED".equals(breaker.state) && now < breaker.cooldownUntil) {
                return priority - 1_000_000D;
            }
            double reliability = breaker.reliability * 25D;
            double latency = Math.min(20D, breaker.latencyEwma / 200D);
            double penalty = breaker.failures * 12D;
            return priority + reliability - latency - penalty;
        }
    }

    public List<MusicSource> rankSources(List<MusicSource> sourceList, MusicModels.Capability capability) {
        if (sourceList == null || sourceList.isEmpty()) return Collections.emptyList();
        List<MusicSource> ranked = new ArrayList<>();
        for (MusicSource source : sourceList) {
            if (source == null) continue;
            if (capability != null && !source.getCapabilities().contains(capability)) continue;
            if (!isAvailable(source.getSourceId())) continue;
            ranked.add(source);
        }
        // Scores are computed once before sorting, so the comparator sees a fixed value per source
        // even if the clock or a breaker changes during the sort. Identity keys keep distinct
        // source objects apart even if they compare equal.
        Map<MusicSource, Double> scores = new IdentityHashMap<>();
        for (MusicSource source : ranked) scores.put(source, score(source));
        ranked.sort(Comparator.comparingDouble((MusicSource source) -> scores.get(source)).reversed());
        return ranked;
    }

    public BreakerState state(String sourceId) {
        // A null id shares the entry stored under the empty string. computeIfAbsent creates each
        // state atomically, so concurrent callers receive the same instance.
        return states.computeIfAbsent(sourceId == null ? "" : sourceId, ignored -> new BreakerState(maxProbes));
    }

    /**
     * The methods of CircuitBreaker read and write these fields only while holding this instance's
     * monitor; probes is a thread-safe semaphore on its own.
     */
    public static final class BreakerState {
        public String state = "HEALTHY";
        public int failures;
        public int trips;
        public long cooldownUntil;
        public long latencyEwma;
        public double reliability = 1.0D;
        public String lastError = "";
        public final Semaphore probes;

        public BreakerState(int maxProbes) {
            probes = new Semaphore(Math.max(1, maxProbes), true);
        }
    }

    public static final long[] COOLDOWNS_MS = {
            5L * 60L * 1_000L,
            30L * 60L * 1_000L,
            2L * 60L * 60L * 1_000L
    };
}
