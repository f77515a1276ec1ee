/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Base of a plugin's main class; the PluginManager creates it and calls init before onEnable.
 */
public abstract class JavaPlugin {
    
    private Server server;
    private File dataFolder;
    private Logger logger;
    
    /**
     * Gives the plugin its server, its data folder and a logger named after it.
     */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }
    
    public void onEnable() {
    }
    
    public void onDisable() {
    }
    
    public Logger getLogger() {
        return logger;
    }
    
    public Server getServer() {
        return server;
    }
    
    public File getDataFolder() {
        return dataFolder;
    }
    
    /**
     * Copies a file packed in the plugin into the data folder, unless it is there already and
     * replace is false.
     */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
