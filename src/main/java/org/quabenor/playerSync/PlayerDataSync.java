/*
 * Saves and restores each player's inventory and ender chest contents in the player_sync table,
 * keyed by UUID. Saving reads and serializes the contents on the calling thread, then writes on an
 * asynchronous task. Loading queries on an asynchronous task and then hands the result back to the
 * main thread to apply. Items travel in a length-prefixed binary format written by
 * serializeInventory and read by deserializeInventory, using the two int helpers. Stored arrays
 * whose size differs from the live inventory are cut or padded before being applied, and read-only
 * mode blocks writes but not loads.
 */
package org.quabenor.playerSync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerDataSync {
    
    private final JavaPlugin plugin;
    private final DatabaseManager databaseManager;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    
    public PlayerDataSync(JavaPlugin plugin, DatabaseManager databaseManager, ConfigManager configManager, MessagesManager messagesManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
    }
    
    /**
     * Both inventories are serialized before scheduling, so the async task works from finished
     * byte arrays rather than the live inventory.
     */
    public void savePlayerData(Player player) {
        if (configManager.isReadOnly()) {
            return;
        }
        
        UUID uuid = player.getUniqueId();
        byte[] inventoryData = serializeInventory(player.getInventory().getContents());
        byte[] enderchestData = serializeInventory(player.getEnderChest().getContents());
        
        // An upsert keyed on the uuid primary key: the first save inserts and later saves update
        // the same row. Parameters 4 and 5 repeat 2 and 3 for the update branch.
        String sql = "INSERT INTO player_sync (uuid, inventory, enderchest) VALUES (?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE inventory = ?, enderchest = ?, last_updated = CURRENT_TIMESTAMP";
        
        // The database round trip runs off the calling thread, and failures are only logged.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection connection = databaseManager.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                
                statement.setString(1, uuid.toString());
                statement.setBytes(2, inventoryData);
                statement.setBytes(3, enderchestData);
                statement.setBytes(4, inventoryData);
                statement.setBytes(5, enderchestData);
                
                statement.executeUpdate();
                plugin.getLogger().fine(messagesManager.getMessage("player-data.save-success", 
                    "player", player.getName(), "uuid", uuid.toString()));
            } catch (SQLException e) {
                plugin.getLogger().severe(messagesManager.getMessage("player-data.save-failed", "error", e.getMessage()));
                e.printStackTrace();
            }
        });
    }
    
    /**
     * If no row exists for the UUID, nothing is scheduled and the player keeps whatever they
     * joined with.
     */
    public void loadPlayerData(Player player) {
        UUID uuid = player.getUniqueId();
        String sql = "SELECT inventory, enderchest FROM player_sync WHERE uuid = ?";
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection connection = databaseManager.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                
                statement.setString(1, uuid.toString());
                
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        // Read inside the async task while the result set is still open; a NULL
                        // column yields null and is skipped below.
                        byte[] inventoryData = resultSet.getBytes("inventory");
                        byte[] enderchestData = resultSet.getBytes("enderchest");
                        
                        // Contents are applied on the main server thread, so the arrays are handed
                        // to a synchronous task.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // An empty array is what serializeInventory stores when it fails, so
                            // it is skipped just like a missing column.
                            if (inventoryData != null && inventoryData.length > 0) {
                                ItemStack[] inventory = deserializeInventory(inventoryData);
                                if (inventory != null) {
                                    // The target size comes from the player's live inventory, not
                                    // from a constant.
                                    int expectedSize = player.getInventory().getContents().length;
                                    
                                    if (inventory.length == expectedSize) {
                                        player.getInventory().setContents(inventory);
                                    } else {
                                        plugin.getLogger().warning(messagesManager.getMessage("player-data.inventory-size-mismatch", 
                                            "expected", String.valueOf(expectedSize), 
                                            "actual", String.valueOf(inventory.length)));
                                        // Too many stored slots: the extra tail is dropped. For
                                        // example, 41 stored against 36 expected keeps slots 0 to
                                        // 35.
                                        if (inventory.length > expectedSize) {
                                            ItemStack[] correctedInventory = new ItemStack[expectedSize];
                                            System.arraycopy(inventory, 0, correctedInventory, 0, expectedSize);
                                            player.getInventory().setContents(correctedInventory);
                                            plugin.getLogger().info(messagesManager.getMessage("player-data.inventory-size-corrected", 
                                                "size", String.valueOf(expectedSize)));
                                        } else if (inventory.length > 0) {
                                            ItemStack[] correctedInventory = new ItemStack[expectedSize];
                                            System.arraycopy(inventory, 0, correctedInventory, 0, inventory.length);
                                            player.getInventory().setContents(correctedInventory);
                                            plugin.getLogger().info(messagesManager.getMessage("player-data.inventory-size-corrected-expanded", 
                                                "expected", String.valueOf(expectedSize), 
                                                "actual", String.valueOf(inventory.length)));
                                        } else {
                                            player.getInventory().setContents(inventory);
                                            plugin.getLogger().info(messagesManager.getMessage("player-data.inventory-applied", 
                                                "size", String.valueOf(inventory.length)));
                                        }
                                    }
                                } else {
                                    // A null array means deserializeInventory rejected the data,
                                    // so the inventory is left untouched.
                                    plugin.getLogger().warning(messagesManager.getMessage("player-data.inventory-deserialize-old-format"));
                                }
                            }
                            if (enderchestData != null && enderchestData.length > 0) {
                                ItemStack[] enderchest = deserializeInventory(enderchestData);
                                if (enderchest != null) {
                                    // The ender chest is checked against a fixed 27 slots.
                                    if (enderchest.length == 27) {
                                        player.getEnderChest().setContents(enderchest);
                                    } else {
                                        plugin.getLogger().warning(messagesManager.getMessage("player-data.enderchest-invalid-size", 
                                            "size", String.valueOf(enderchest.length)));
                                        plugin.getLogger().warning(messagesManager.getMessage("player-data.enderchest-data-details", 
                                            "dataSize", String.valueOf(enderchestData.length), 
                                            "size", String.valueOf(enderchest.length)));
                                        // Longer arrays are cut to their first 27 slots, and
                                        // shorter non-empty ones are padded with empty slots. A
                                        // zero-length array matches neither branch and leaves the
                                        // chest unchanged.
                                        if (enderchest.length > 27) {
                                            ItemStack[] correctedEnderchest = new ItemStack[27];
                                            System.arraycopy(enderchest, 0, correctedEnderchest, 0, 27);
                                            player.getEnderChest().setContents(correctedEnderchest);
                                            plugin.getLogger().info(messagesManager.getMessage("player-data.enderchest-size-corrected"));
                                        } else if (enderchest.length > 0) {
                                            ItemStack[] correctedEnderchest = new ItemStack[27];
                                            System.arraycopy(enderchest, 0, correctedEnderchest, 0, enderchest.length);
                                            player.getEnderChest().setContents(correctedEnderchest);
                                            plugin.getLogger().info(messagesManager.getMessage("player-data.enderchest-size-corrected-expanded", 
                                                "size", String.valueOf(enderchest.length)));
                                        }
                                    }
                                } else {
                                    // deserializeInventory returned null, so the ender chest is
                                    // left as it was.
                                    plugin.getLogger().warning(messagesManager.getMessage("player-data.enderchest-deserialize-old-format"));
                                }
                            }
                            // Logged for every row found, even when one or both parts were
                            // skipped.
                            plugin.getLogger().fine(messagesManager.getMessage("player-data.load-success", 
                                "player", player.getName(), "uuid", uuid.toString()));
                        });
                    }
                }
            } catch (SQLException e) {
                // Query failures are only logged; the player keeps their current contents.
                plugin.getLogger().severe(messagesManager.getMessage("player-data.load-failed", "error", e.getMessage()));
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Format: a 4-byte big-endian slot count, then for each slot a 4-byte length followed by that
     * many bytes of UTF-8 YAML holding the item under the key item. A length of 0 marks an empty
     * slot. For example, two slots, the first empty and the second encoding to 120 bytes, give 4 +
     * 4 + 4 + 120 = 132 bytes.
     */
    private byte[] serializeInventory(ItemStack[] items) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            YamlConfiguration yaml = new YamlConfiguration();
            
            outputStream.write(intToByteArray(items.length));
            
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                if (item == null) {
                    outputStream.write(intToByteArray(0));
                } else {
                    Map<String, Object> serialized = item.serialize();
                    yaml.set("item", serialized);
                    // The whole YAML document is saved, so the stored text is the item map nested
                    // under item, which deserializeInventory reads back by that key.
                    String itemYaml = yaml.saveToString();
                    byte[] itemBytes = itemYaml.getBytes(StandardCharsets.UTF_8);
                    
                    outputStream.write(intToByteArray(itemBytes.length));
                    outputStream.write(itemBytes);
                    
                    yaml = new YamlConfiguration();
                }
            }
            
            return outputStream.toByteArray();
        } catch (IOException e) {
            // On failure an empty array is returned. savePlayerData still stores it, and
            // loadPlayerData treats an empty column as nothing to apply.
            plugin.getLogger().severe(messagesManager.getMessage("inventory.serialize-failed", "error", e.getMessage()));
            e.printStackTrace();
            return new byte[0];
        }
    }
    
    /**
     * Returns null for null or empty data, data shorter than the 4-byte header, a slot count
     * outside 0 to 50, or any unexpected exception. Truncated data stops the loop and returns the
     * array with the remaining slots null. An item whose YAML fails to parse becomes an empty
     * slot.
     */
    private ItemStack[] deserializeInventory(byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return null;
            }
            
            if (data.length < 4) {
                plugin.getLogger().warning(messagesManager.getMessage("inventory.data-too-short", "size", String.valueOf(data.length)));
                return null;
            }
            
            int offset = 0;
            int length = byteArrayToInt(data, offset);
            
            // The cap bounds the array allocated from a possibly corrupt header; for example, a
            // count read as 1000 is rejected before any allocation.
            if (length < 0 || length > 50) {
                plugin.getLogger().warning(messagesManager.getMessage("inventory.size-invalid", 
                    "length", String.valueOf(length), "dataSize", String.valueOf(data.length)));
                return null;
            }
            
            offset += 4;
            
            ItemStack[] items = new ItemStack[length];
            
            for (int i = 0; i < length; i++) {
                // Each slot needs 4 more bytes for its length prefix; without them, this and the
                // remaining slots stay empty.
                if (offset + 4 > data.length) {
                    plugin.getLogger().warning(messagesManager.getMessage("inventory.data-end-reached", 
                        "index", String.valueOf(i), "total", String.valueOf(length), 
                        "offset", String.valueOf(offset), "dataSize", String.valueOf(data.length)));
                    break;
                }
                
                // The offset moves past the prefix whether or not the slot holds an item.
                int itemLength = byteArrayToInt(data, offset);
                offset += 4;
                
                if (itemLength == 0) {
                    items[i] = null;
                } else {
                    // An item that claims more bytes than remain ends the loop instead of reading
                    // past the array.
                    if (offset + itemLength > data.length) {
                        plugin.getLogger().warning(messagesManager.getMessage("inventory.item-data-overflow", 
                            "index", String.valueOf(i), "itemSize", String.valueOf(itemLength), 
                            "offset", String.valueOf(offset), "dataSize", String.valueOf(data.length)));
                        break;
                    }
                    
                    byte[] itemBytes = new byte[itemLength];
                    System.arraycopy(data, offset, itemBytes, 0, itemLength);
                    offset += itemLength;
                    
                    String itemYaml = new String(itemBytes, StandardCharsets.UTF_8);
                    
                    try {
                        // Parse errors are caught per item, so one bad item empties only its own
                        // slot.
                        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(itemYaml));
                        ConfigurationSection section = yaml.getConfigurationSection("item");
                        
                        if (section != null) {
                            // getValues(false) collects the section's top-level keys into the map
                            // passed to ItemStack.deserialize.
                            Map<String, Object> serialized = section.getValues(false);
                            items[i] = ItemStack.deserialize(serialized);
                        } else {
                            items[i] = null;
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning(messagesManager.getMessage("inventory.item-deserialize-failed", "error", e.getMessage()));
                        items[i] = null;
                    }
                }
            }
            
            return items;
        } catch (Exception e) {
            // Any other failure discards the whole result and returns null, which the loader logs
            // and skips.
            plugin.getLogger().severe(messagesManager.getMessage("inventory.deserialize-failed", "error", e.getMessage()));
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Writes the int big-endian, high byte first; for example, 300 becomes 00 00 01 2C.
     */
    private byte[] intToByteArray(int value) {
        return new byte[] {
            (byte) (value >>> 24),
            (byte) (value >>> 16),
            (byte) (value >>> 8),
            (byte) value
        };
    }
    
    /**
     * Reverses intToByteArray. Masking with 0xFF stops bytes of 0x80 or more from sign-extending;
     * for example, 00 00 01 2C gives 256 + 44 = 300. Callers must check that four bytes are
     * available from offset.
     */
    private int byteArrayToInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) |
               ((bytes[offset + 1] & 0xFF) << 16) |
               ((bytes[offset + 2] & 0xFF) << 8) |
               (bytes[offset + 3] & 0xFF);
    }
    
    /**
     * Queues one asynchronous save per online player; in read-only mode it returns before doing
     * anything.
     */
    public void syncAllPlayers() {
        if (configManager.isReadOnly()) {
            return;
        }
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            savePlayerData(player);
        }
    }
}
