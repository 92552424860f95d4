/*
 * Spreads building scans over game ticks under a per-tick sample budget. request queues one job
 * per id and refuses the request if the id already has a running job, if 128 jobs are active, or
 * if the same id was accepted less than 40 ticks earlier. Each tick takes jobs from the front and
 * gives each at most 32 samples. It hands finished reports to the job's callback and puts
 * unfinished jobs at the back, so jobs take turns. The jobs deque and the active map must always
 * hold the same jobs; cancel removes a job from both.
 */
package de.raldaro.kingdom;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class BuildingScanQueue {
    private static final int BUDGET = 256;
    private static final int QUANTUM = 32;
    private static final int CAPACITY = 128;
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final Map<UUID, Job> active = new HashMap<>();
    private final Map<UUID, Long> requests = new HashMap<>();
    private long lastTick = -1L;

    public boolean request(UUID id, long tick, BuildingScanner scanner, BiConsumer<UUID, BuildingScanner.Report> completed) {
        if (id == null || tick < 0L || scanner == null || scanner.done() || completed == null || tick < lastTick
                || active.containsKey(id) || active.size() >= CAPACITY) return false;
        Long previous = requests.get(id);
        // Rate limit per id: a repeat within 40 ticks of the last accepted request is refused, as
        // is a tick that runs backwards.
        if (previous != null && (tick < previous || tick - previous < 40L)) return false;
        // Drops request stamps at least 40 ticks old, so the map only keeps ids that could still
        // be refused.
        requests.entrySet().removeIf(entry -> tick >= entry.getValue()
                && tick - entry.getValue() >= 40L);
        Job job = new Job(id, scanner, completed);
        jobs.addLast(job);
        active.put(id, job);
        requests.put(id, tick);
        return true;
    }

    public int tick(long tick) {
        return tick(tick, BUDGET);
    }

    public int tick(long tick, int availableSamples) {
        // Ticks must strictly increase; a second call with the same tick does nothing and returns
        // 0.
        if (tick < 0L || tick <= lastTick) return 0;
        lastTick = tick;
        int used = 0;
        // Caps the caller's budget to 0..256, for example 500 becomes 256 and -5 becomes 0, which
        // skips the loop.
        int budget = Math.clamp(availableSamples, 0, BUDGET);
        while (!jobs.isEmpty() && used < budget) {
            Job job = jobs.removeFirst();
            int samples = job.scanner.advance(Math.min(QUANTUM, budget - used));
            used += samples;
            if (job.scanner.done()) {
                active.remove(job.id);
                // The job leaves active before the callback runs, so pending(id) is already false
                // inside the callback; report() is non-empty because done() just held.
                job.completed.accept(job.id, job.scanner.report().orElseThrow());
            } else {
                jobs.addLast(job);
                // A job that used no samples ends this tick's loop, so a job that makes no
                // progress cannot keep the loop spinning.
                if (samples == 0) break;
            }
        }
        return used;
    }

    public void cancel(UUID id) {
        Job job = active.remove(id);
        if (job != null) jobs.remove(job);
    }

    public boolean pending(UUID id) {
        return active.containsKey(id);
    }

    public int size() {
        return active.size();
    }

    private record Job(UUID id, BuildingScanner scanner,
            BiConsumer<UUID, BuildingScanner.Report> completed) {
        private Job {
            Objects.requireNonNull(id);
        }
    }
}
