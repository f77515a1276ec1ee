/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server running in a folder: its plugins lie in plugins/ there, and it keeps the online players.
 */
public class Server {
    
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final File pluginsFolder;
    
    public Server(File folder) {
        pluginsFolder = new File(folder, "plugins");
        pluginManager = new PluginManager(this, pluginsFolder);
        Bukkit.setServer(this);
    }
    
    /**
     * Loads and enables every plugins/*.jar.
     */
    public void start() throws Exception {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            pluginManager.enablePlugin(pluginManager.loadPlugin(jar));
        }
    }
    
    /**
     * Disables the plugins on the main thread, then ends the scheduler's threads.
     */
    public void stop() throws Exception {
        scheduler.runOnMain(pluginManager::disablePlugins);
        scheduler.shutdown();
    }
    
    /**
     * Brings a player online and fires PlayerJoinEvent.
     */
    public Player join(String name) {
        Player player = new Player(name);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }
    
    /**
     * Fires PlayerQuitEvent for an online player, then takes the player offline.
     */
    public void quit(String name) {
        pluginManager.callEvent(new PlayerQuitEvent(getPlayer(name)));
        players.remove(name);
    }
    
    /**
     * Returns the online player of that name; an unknown name is refused.
     */
    public Player getPlayer(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("not online: " + name);
        }
        return player;
    }
    
    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }
    
    public PluginManager getPluginManager() {
        return pluginManager;
    }
    
    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
