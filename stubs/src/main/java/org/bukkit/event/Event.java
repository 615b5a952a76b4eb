// Stand-in for the Bukkit API: an event; every stand-in event can be cancelled, so the bus can skip
// ignoreCancelled handlers of a cancelled one.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    /**
     * Unlike Bukkit, where only Cancellable events have these.
     */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
