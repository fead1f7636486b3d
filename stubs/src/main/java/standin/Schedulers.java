// Stand-in for Paper's server, written from this project's callers.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread, which ticks 20 times a second and runs console lines between ticks, and the
 * schedulers on top of it. The global, region and entity schedulers all run on the main thread
 * (one region owns the whole world here); the async scheduler uses a pool.
 */
final class Schedulers {
    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final Thread thread;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.order));
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    private volatile boolean running = true;
    private volatile long tick;
    private long order;

    final BukkitScheduler bukkit = new Bukkit();
    final GlobalRegionScheduler global = new Global();
    final RegionScheduler region = new Region();
    final AsyncScheduler async = new Async();

    Schedulers(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        pool = Executors.newCachedThreadPool(run -> daemon(run, "Async Task #" + threads.incrementAndGet()));
        timer = Executors.newSingleThreadScheduledExecutor(run -> daemon(run, "Async Timer"));
        thread = daemon(this::loop, "Server thread");
    }

    private static Thread daemon(Runnable run, String name) {
        Thread thread = new Thread(run, name);
        thread.setDaemon(true);
        return thread;
    }

    void start() {
        thread.start();
    }

    boolean alive() {
        return thread.isAlive();
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    ExecutorService pool() {
        return pool;
    }

    /** Queues a job to run on the main thread as soon as it is free; false once the thread has stopped. */
    boolean post(Runnable job) {
        if (!running) {
            return false;
        }
        jobs.add(job);
        return true;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            tick++;
            runDue();
            // Jobs go first when ticks fall behind, so console lines are never starved.
            for (Runnable job; running && (job = jobs.poll()) != null; ) {
                job.run();
            }
            next += TICK_NANOS;
            if (System.nanoTime() - next > 20 * TICK_NANOS) {
                next = System.nanoTime() + TICK_NANOS;
            }
        }
        // Jobs posted as the thread stopped still run, so nobody waits for them forever.
        for (Runnable job; (job = jobs.poll()) != null; ) {
            job.run();
        }
    }

    private void runDue() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().due <= tick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.entity != null && !server.present(task.entity)) {
                task.cancelled = true;
                if (task.retired != null) {
                    task.execute(ignored -> task.retired.run());
                }
                continue;
            }
            task.execute(task.body);
            if (task.period > 0 && !task.cancelled) {
                add(task, task.period);
            }
        }
    }

    private Task add(Task task, long delay) {
        synchronized (queue) {
            task.due = tick + Math.max(1, delay);
            task.order = order++;
            queue.add(task);
        }
        return task;
    }

    private Task sync(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Entity entity,
            Runnable retired) {
        enabled(plugin);
        return add(new Task(plugin, body, period, entity, retired, true), delay);
    }

    private Task async(Plugin plugin, Consumer<ScheduledTask> body, long delayNanos, long periodNanos) {
        enabled(plugin);
        Task task = new Task(plugin, body, periodNanos, null, null, false);
        asyncTasks.add(task);
        Runnable run = () -> {
            if (!task.cancelled) {
                task.execute(task.body);
            }
            if (task.period == 0) {
                asyncTasks.remove(task);
            }
        };
        task.run = run;
        if (delayNanos <= 0 && periodNanos <= 0) {
            task.future = pool.submit(run);
        } else {
            time(task, delayNanos);
        }
        return task;
    }

    private void time(Task task, long delayNanos) {
        Runnable run = task.run;
        task.future = task.period <= 0
                ? timer.schedule(() -> pool.execute(run), delayNanos, TimeUnit.NANOSECONDS)
                : timer.scheduleAtFixedRate(() -> pool.execute(run), delayNanos, task.period, TimeUnit.NANOSECONDS);
    }

    /** Moves the async timer's clock forward: each delayed or repeating async task comes due that much sooner. */
    void advance(long nanos) {
        for (Task task : asyncTasks) {
            if (task.future instanceof ScheduledFuture<?> due && !due.isDone()) {
                long left = due.getDelay(TimeUnit.NANOSECONDS);
                if (due.cancel(false) && !task.cancelled) {
                    time(task, Math.max(0, left - nanos));
                }
            }
        }
    }

    private static void enabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    /** Cancels a plug-in's queued and repeating tasks, as when it is disabled. */
    void cancel(Plugin plugin) {
        cancelSync(plugin);
        cancelAsync(plugin);
    }

    private void cancelSync(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(task -> {
                if (task.plugin == plugin) {
                    task.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    private void cancelAsync(Plugin plugin) {
        for (Task task : asyncTasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /**
     * Waits, at most {@code millis}, until no one-shot task is left: async ones running or queued,
     * and main-thread ones due within a second. A stop lets such work (a lookup's answer) finish first.
     */
    void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline && (busyAsync() || busyMain())) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean busyAsync() {
        return asyncTasks.stream().anyMatch(task -> task.period == 0 && !task.cancelled);
    }

    private boolean busyMain() {
        synchronized (queue) {
            return !jobs.isEmpty() || queue.stream().anyMatch(task -> task.period == 0 && !task.cancelled
                    && task.due <= tick + 20);
        }
    }

    /** Ends the main thread (waiting for it unless called on it) and the pool, giving running tasks a few seconds. */
    void shutdown() {
        running = false;
        jobs.add(() -> { });
        if (!isMainThread()) {
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        timer.shutdownNow();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    EntityScheduler entity(Entity entity) {
        return new Entities(entity);
    }

    /** One scheduled task of any scheduler. */
    final class Task implements ScheduledTask, BukkitTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        final Entity entity;
        final Runnable retired;
        final boolean sync;
        final int id = ids.incrementAndGet();
        long due;
        long order;
        volatile boolean cancelled;
        volatile Future<?> future;
        Runnable run;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long period, Entity entity, Runnable retired, boolean sync) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.entity = entity;
            this.retired = retired;
            this.sync = sync;
        }

        void execute(Consumer<ScheduledTask> what) {
            try {
                what.accept(this);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                        + " generated an exception", e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (sync) {
                synchronized (queue) {
                    queue.remove(this);
                }
            } else {
                asyncTasks.remove(this);
                Future<?> running = future;
                if (running != null) {
                    running.cancel(false);
                }
            }
        }
    }

    private static Consumer<ScheduledTask> once(Runnable task) {
        return ignored -> task.run();
    }

    private final class Bukkit implements BukkitScheduler {
        private void paperOnly() {
            if (server.folia()) {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return runTaskLater(plugin, task, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            paperOnly();
            return sync(plugin, once(task), delay, 0, null, null);
        }
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public void execute(Plugin plugin, Runnable task) {
            run(plugin, once(task));
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return sync(plugin, task, 1, 0, null, null);
        }
    }

    private final class Region implements RegionScheduler {
        @Override
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
            run(plugin, world, chunkX, chunkZ, once(task));
        }

        @Override
        public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
            // The world and chunk are ignored, so the task just joins the shared tick queue,
            // unlike Folia, which runs it on the thread of the region that owns that chunk.
            return sync(plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ,
                Consumer<ScheduledTask> task, long delayTicks) {
            return sync(plugin, task, delayTicks, 0, null, null);
        }
    }

    private final class Entities implements EntityScheduler {
        private final Entity entity;

        Entities(Entity entity) {
            this.entity = entity;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return schedule(plugin, task, retired, 1, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                long initialDelayTicks, long periodTicks) {
            return schedule(plugin, task, retired, initialDelayTicks, periodTicks);
        }

        private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay,
                long period) {
            enabled(plugin);
            if (!server.present(entity)) {
                return null;
            }
            return sync(plugin, task, delay, period, entity, retired);
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return async(plugin, task, 0, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                long period, TimeUnit unit) {
            return async(plugin, task, Math.max(1, unit.toNanos(initialDelay)), unit.toNanos(period));
        }
    }
}
