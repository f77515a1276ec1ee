package org.quabenor.playerSync;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml from the plugin's data folder; the default file is copied there on first start.
 */
public class ConfigManager {
    
    private final YamlConfiguration config;
    private final UUID serverUUID;
    
    public ConfigManager(JavaPlugin plugin) {
        plugin.saveResource("config.yml", false);
        File file = new File(plugin.getDataFolder(), "config.yml");
        config = YamlConfiguration.loadConfiguration(file);
        
        // The server UUID is generated once and written back, so every later start reads the same one.
        String uuid = config.getString("server-uuid");
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            config.set("server-uuid", uuid);
            try {
                config.save(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        serverUUID = UUID.fromString(uuid);
    }
    
    public String getMysqlHost() {
        return config.getString("mysql.host");
    }
    
    public int getMysqlPort() {
        return config.getInt("mysql.port");
    }
    
    public String getMysqlDatabase() {
        return config.getString("mysql.database");
    }
    
    public String getMysqlUsername() {
        return config.getString("mysql.username");
    }
    
    public String getMysqlPassword() {
        return config.getString("mysql.password");
    }
    
    public boolean isMysqlUseSSL() {
        return config.getBoolean("mysql.use-ssl");
    }
    
    /**
     * When true, nothing is written to the database.
     */
    public boolean isReadOnly() {
        return config.getBoolean("read-only");
    }
    
    /**
     * Seconds between two saves of every online player.
     */
    public int getAutoSyncInterval() {
        return config.getInt("auto-sync-interval");
    }
    
    public UUID getServerUUID() {
        return serverUUID;
    }
}
