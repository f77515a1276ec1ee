/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.scheduler;

/**
 * A scheduled timer.
 */
public interface BukkitTask {
    
    int getTaskId();
}
