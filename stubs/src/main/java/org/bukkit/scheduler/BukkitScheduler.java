// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's main thread after a number of ticks (50 ms each), or at once on a thread of their own. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task, "Async task");
        thread.setDaemon(true);
        thread.start();
        return new BukkitTask(task, 0, 0);
    }

    private synchronized BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Host side: starts the next tick and hands back the tasks due in it, for the main thread to run. */
    public synchronized List<Runnable> nextTick() {
        currentTick++;
        List<Runnable> due = new ArrayList<>();
        for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext();) {
            BukkitTask t = it.next();
            if (t.cancelled) {
                it.remove();
            } else if (t.due <= currentTick) {
                due.add(() -> { if (!t.cancelled) t.task.run(); });
                if (t.period > 0) t.due += t.period; else it.remove();
            }
        }
        return due;
    }
}
