package org.quabenor.playerSync;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the log lines from messages.yml in the plugin's data folder; the default file is copied
 * there on first start, so a server owner can reword it.
 */
public class MessagesManager {
    
    private final YamlConfiguration messages;
    
    public MessagesManager(JavaPlugin plugin) {
        plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }
    
    /**
     * Returns the message under the dotted key, with each {name} replaced by the value that
     * follows that name in the placeholders. A key missing from the file gives back the key.
     */
    public String getMessage(String key, String... placeholders) {
        String message = messages.getString(key);
        if (message == null) {
            return key;
        }
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return message;
    }
}
