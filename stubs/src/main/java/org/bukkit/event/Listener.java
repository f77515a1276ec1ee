/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.event;

/**
 * A class whose @EventHandler methods are registered for events.
 */
public interface Listener {
}
