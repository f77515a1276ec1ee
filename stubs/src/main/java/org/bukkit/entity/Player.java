/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

/**
 * An online player with an inventory of 41 slots and an ender chest of 27.
 */
public class Player {
    
    private final String name;
    private final Inventory inventory = new Inventory(41);
    private final Inventory enderChest = new Inventory(27);
    
    public Player(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Derived from the name as an offline-mode server does, so the same name is the same player
     * on every server.
     */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
    
    public Inventory getInventory() {
        return inventory;
    }
    
    public Inventory getEnderChest() {
        return enderChest;
    }
}
