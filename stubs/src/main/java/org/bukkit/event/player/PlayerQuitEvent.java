/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Fired when a player quits the server.
 */
public class PlayerQuitEvent extends PlayerEvent {
    
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
