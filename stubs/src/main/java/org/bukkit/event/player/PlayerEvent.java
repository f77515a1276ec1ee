/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * An event about one player.
 */
public abstract class PlayerEvent {
    
    private final Player player;
    
    protected PlayerEvent(Player player) {
        this.player = player;
    }
    
    public Player getPlayer() {
        return player;
    }
}
