// Stand-in for the Bukkit API: a scheduled task, due at a server tick and repeated every period ticks (0: once).
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable runnable;
    long due;
    final long period;
    boolean cancelled;

    BukkitTask(Runnable runnable, long due, long period) {
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
