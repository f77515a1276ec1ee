/*
 * Plugin entry point that wires configuration, messages, the database pool and PlayerDataSync
 * together on enable. It loads on join, saves on quit and saves everyone on a repeating timer. The
 * timer and the final save on disable both go through syncAllPlayers. Shutdown cancels the timer,
 * saves, waits briefly, and only then closes the pool.
 */
package org.quabenor.playerSync;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerSync extends JavaPlugin implements Listener {
    
    private ConfigManager configManager;
    private MessagesManager messagesManager;
    private DatabaseManager databaseManager;
    private PlayerDataSync playerDataSync;
    /**
     * Zero until the timer is scheduled; onDisable uses that to decide whether there is a task to
     * cancel.
     */
    private int syncTaskId;
    
    @Override
    public void onEnable() {
        // These two come first because the database manager reads settings and logs localized
        // messages while it is being constructed.
        configManager = new ConfigManager(this);
        messagesManager = new MessagesManager(this);
        
        try {
            // Replaces standard output and error with auto-flushing UTF-8 streams, which is where
            // printStackTrace output from the other classes goes.
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8.name()));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            getLogger().warning(messagesManager.getMessage("plugin.encoding-setup-failed", "error", e.getMessage()));
        }
        
        // Connects and creates the table synchronously during enable; a failure is logged there
        // and enabling carries on.
        databaseManager = new DatabaseManager(this, configManager, messagesManager);
        playerDataSync = new PlayerDataSync(this, databaseManager, configManager, messagesManager);
        
        getServer().getPluginManager().registerEvents(this, this);
        
        // The setting is in seconds and the scheduler counts 20 ticks per second, so 300 gives
        // 6000 ticks for both the first delay and the period.
        int interval = configManager.getAutoSyncInterval() * 20;
        syncTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // The timer fires off the main thread, so it schedules the save pass back onto the
            // main thread, where player inventories are read.
            Bukkit.getScheduler().runTask(this, () -> {
                playerDataSync.syncAllPlayers();
            });
        }, interval, interval).getTaskId();
        
        getLogger().info(messagesManager.getMessage("plugin.enabled"));
        getLogger().info(messagesManager.getMessage("plugin.server-uuid", "uuid", configManager.getServerUUID().toString()));
        getLogger().info(messagesManager.getMessage("plugin.read-only-mode", "readOnly", String.valueOf(configManager.isReadOnly())));
        getLogger().info(messagesManager.getMessage("plugin.auto-sync-interval", "interval", String.valueOf(configManager.getAutoSyncInterval())));
    }
    
    @Override
    public void onDisable() {
        if (syncTaskId != 0) {
            Bukkit.getScheduler().cancelTask(syncTaskId);
        }
        
        // Saves everyone once more. Those saves run asynchronously, so the one-second pause below
        // gives them time to reach the database before the pool closes.
        playerDataSync.syncAllPlayers();
        
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        if (databaseManager != null) {
            databaseManager.close();
        }
        
        getLogger().info(messagesManager.getMessage("plugin.disabled"));
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Loading is asynchronous, so the stored contents replace the player's inventory only
        // after the join event has finished.
        playerDataSync.loadPlayerData(player);
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Saves on quit unless read-only mode is on.
        playerDataSync.savePlayerData(player);
    }
}
