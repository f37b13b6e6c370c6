// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.scheduler;

/** A scheduled task; period 0 runs it once. */
public class BukkitTask {
    final Runnable task;
    final long period;
    long due;
    volatile boolean cancelled;

    BukkitTask(Runnable task, long due, long period) {
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
