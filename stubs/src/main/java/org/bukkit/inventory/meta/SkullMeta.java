// Stand-in for the Bukkit API: the meta of a player head, naming whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    public OfflinePlayer getOwningPlayer() { return owner; }
    public void setOwningPlayer(OfflinePlayer owner) { this.owner = owner; }
}
