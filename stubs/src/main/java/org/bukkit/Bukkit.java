/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static access to the running server.
 */
public final class Bukkit {
    
    private static Server server;
    
    /**
     * Makes the given server the one that the static calls hand on to.
     */
    public static void setServer(Server running) {
        server = running;
    }
    
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
    
    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
