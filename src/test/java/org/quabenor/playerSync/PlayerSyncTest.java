/*
 * Runs the PlayerSync plugin inside the org.bukkit server classes and checks its effects on a live
 * database and on its log. Each test starts one or more servers in folders under a temporary
 * directory, drives players through join, quit and inventory changes, then reads the player_sync
 * table through plain JDBC or waits for log lines. LOG gathers every message from the logger named
 * PlayerSync, which is the logger JavaPlugin.init hands a plugin of that name. Before each test
 * the log is emptied and the table dropped, and after it every server still in running is stopped.
 * blob, item and store seed rows the plugin must then read.
 */
package org.quabenor.playerSync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin as the stand-in server loads it, against the MariaDB at 127.0.0.1:3306/test.
 */
class PlayerSyncTest {
    
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * Copy-on-write because the plugin may log from scheduler threads while a test searches the
     * list.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Kept in a static field so the logger holding the handler stays strongly reachable;
     * java.util.logging keeps named loggers only weakly.
     */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("PlayerSync");
    
    static {
        PLUGIN_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }
            
            @Override
            public void flush() {
            }
            
            @Override
            public void close() {
            }
        });
    }
    
    @TempDir
    Path dir;
    /**
     * Servers started and not yet stopped; stop removes each one, so stopAll never stops a server
     * twice.
     */
    private final List<Server> running = new ArrayList<>();
    
    @BeforeEach
    void clear() throws Exception {
        LOG.clear();
        sql("DROP TABLE IF EXISTS player_sync");
    }
    
    @AfterEach
    void stopAll() throws Exception {
        // Iterates over a copy because stop removes from running, which would make iterating the
        // list itself throw ConcurrentModificationException.
        for (Server server : new ArrayList<>(running)) {
            stop(server);
        }
    }
    
    @Test
    void startKeepsServerUuidAndCreatesTable() throws Exception {
        stop(start("a", "test", false, 300));
        String config = Files.readString(dir.resolve("a/plugins/PlayerSync/config.yml"));
        // Pulls the 36-character UUID that ConfigManager wrote back into config.yml; (?s) lets .*
        // span the YAML's newlines.
        String uuid = config.replaceAll("(?s).*server-uuid: ([0-9a-f-]{36}).*", "$1");
        assertTrue(LOG.contains("Server UUID: " + uuid));
        LOG.clear();
        // Same folder again, so start leaves the existing config.yml alone and the plugin must
        // reuse the saved UUID.
        start("a", "test", false, 300);
        assertTrue(LOG.contains("Server UUID: " + uuid));
        assertTrue(LOG.contains("Read-only mode: false") && LOG.contains("Auto-sync interval: 300 seconds"));
        // Throws if the table is missing, so the query itself is the check.
        sql("SELECT 1 FROM player_sync");
    }
    
    @Test
    void quitSavesAndJoinOnAnotherServerLoads() throws Exception {
        Server first = start("a", "test", false, 300);
        Player alice = first.join("alice");
        alice.getInventory().setContents(new ItemStack[] {new ItemStack("DIAMOND", 5)});
        alice.getEnderChest().setContents(new ItemStack[] {null, null, null, new ItemStack("APPLE", 2)});
        first.quit("alice");
        stop(first);
        Player again = start("b", "test", false, 300).join("alice");
        // Polls because the data from the first server may only arrive after join returns.
        await(() -> again.getEnderChest().getContents()[3] != null);
        assertEquals("DIAMOND x5", again.getInventory().getContents()[0].toString());
        assertEquals("APPLE x2", again.getEnderChest().getContents()[3].toString());
    }
    
    @Test
    void autoSyncSavesOnlinePlayers() throws Exception {
        // A one-second interval lets an auto-sync run well within the five seconds await allows.
        Player bob = start("a", "test", false, 1).join("bob");
        bob.getInventory().setContents(new ItemStack[] {new ItemStack("EMERALD", 1)});
        await(() -> stored(bob, "inventory").contains("EMERALD"));
    }
    
    @Test
    void stopSavesOnlinePlayers() throws Exception {
        Server server = start("a", "test", false, 300);
        Player carol = server.join("carol");
        carol.getEnderChest().setContents(new ItemStack[] {new ItemStack("GOLD", 3)});
        stop(server);
        assertTrue(stored(carol, "enderchest").contains("GOLD"));
    }
    
    @Test
    void readOnlyWritesNothingButLoads() throws Exception {
        Server server = start("a", "test", true, 1);
        Player dave = server.join("dave");
        dave.getInventory().setContents(new ItemStack[] {new ItemStack("DIAMOND", 1)});
        // Long enough for at least one one-second auto-sync tick to have run.
        Thread.sleep(1500);
        server.quit("dave");
        stop(server);
        // stored gives "" only when no row exists, so read-only mode must not even create the row.
        assertEquals("", stored(dave, "inventory"));
        
        // Seeds a row with one STONE slot to show read-only mode still loads.
        store(dave, blob(1, item("STONE")), null);
        Player loaded = start("b", "test", true, 300).join("dave");
        await(() -> loaded.getInventory().getContents()[0] != null);
    }
    
    @Test
    void databaseDownStillStartsAndLogsFailures() throws Exception {
        // A database that does not exist makes the connection fail, yet the plugin must still
        // enable and only log each save and load failure.
        Server server = start("a", "no_such_database", false, 300);
        assertTrue(LOG.contains("Connection settings: host 127.0.0.1, port 3306, database no_such_database, user root"));
        assertTrue(LOG.contains("PlayerSync enabled."));
        server.join("erin");
        server.quit("erin");
        await(() -> LOG.contains("Could not save player data: The database connection pool is not initialized.")
                && LOG.contains("Could not load player data: The database connection pool is not initialized."));
    }
    
    @Test
    void rewordedMessagesFillPlaceholders() throws Exception {
        stop(start("a", "test", false, 300));
        Path messages = dir.resolve("a/plugins/PlayerSync/messages.yml");
        // saveResource keeps an existing messages.yml, so the next start reads the reworded line
        // and fills {readOnly}.
        Files.writeString(messages, Files.readString(messages).replace("'Read-only mode: {readOnly}'", "'Nur lesen = {readOnly}'"));
        start("a", "test", false, 300);
        assertTrue(LOG.contains("Nur lesen = false"));
    }
    
    @Test
    void shortInventoryIsPaddedAndLongEnderChestCut() throws Exception {
        // Created outside any server only for its UUID, which comes from the name and so matches
        // the player who joins later.
        Player frank = new Player("frank");
        // Inventory claims 36 slots against the 41 a player has; ender chest claims 30 against 27.
        store(frank, blob(36, item("STONE")), blob(30, null, null, item("APPLE")));
        Player joined = start("a", "test", false, 300).join("frank");
        await(() -> joined.getEnderChest().getContents()[2] != null);
        assertNotNull(joined.getInventory().getContents()[0]);
        assertTrue(LOG.contains("Stored inventory of 36 slots padded to 41."));
        assertTrue(LOG.contains("Stored ender chest cut to 27 slots."));
    }
    
    @Test
    void unreadableDataKeepsCurrentAndTruncatedDataEmptiesTheRest() throws Exception {
        Player grace = new Player("grace");
        // The inventory claims 60 slots but holds no slot data; the ender chest claims 27 but
        // holds only two slots.
        store(grace, blob(60), blob(27, item("APPLE"), null));
        Server server = start("a", "test", false, 300);
        Player[] joined = new Player[1];
        // Joining and setting the STONE items run together in one task on the main thread.
        server.getScheduler().runOnMain(() -> {
            joined[0] = server.join("grace");
            joined[0].getInventory().setContents(new ItemStack[] {new ItemStack("STONE", 1)});
            joined[0].getEnderChest().setContents(new ItemStack[] {null, null, null, new ItemStack("STONE", 1)});
        });
        // Slot 3 held STONE, so it turning null shows the slots after the truncated data were
        // emptied, while the unreadable inventory keeps its STONE.
        await(() -> joined[0].getEnderChest().getContents()[3] == null);
        assertEquals("APPLE x1", joined[0].getEnderChest().getContents()[0].toString());
        assertNotNull(joined[0].getInventory().getContents()[0]);
        assertTrue(LOG.contains("Stored inventory could not be read; the current inventory is kept."));
        assertTrue(LOG.stream().anyMatch(line -> line.startsWith("Stored data ended at slot 2 of 27")));
    }
    
    /**
     * Writes config.yml into server folder name unless it is there, then loads and enables the
     * plugin from target/classes through the stand-in PluginManager.
     */
    private Server start(String name, String database, boolean readOnly, int interval) throws Exception {
        Path data = Files.createDirectories(dir.resolve(name + "/plugins/PlayerSync"));
        // Left in place on a restart so the server UUID saved on first start survives.
        if (!Files.exists(data.resolve("config.yml"))) {
            Files.writeString(data.resolve("config.yml"), "mysql: {host: 127.0.0.1, port: 3306, database: " + database
                    + ", username: root, password: '', use-ssl: false}\nread-only: " + readOnly + "\nauto-sync-interval: " + interval + "\n");
        }
        Server server = new Server(dir.resolve(name).toFile());
        running.add(server);
        // Loads the compiled classes folder directly, so the plugin must be built before the tests
        // run; Server.start would only pick up jars.
        server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(new File("target/classes")));
        return server;
    }
    
    private void stop(Server server) throws Exception {
        running.remove(server);
        server.stop();
    }
    
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 100 checks 50 ms apart, about five seconds; the final assertTrue checks once
        // more so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
    
    /**
     * Builds a stored column in the format of serializeInventory: slot count, then each given
     * slot's length and YAML; null is an empty slot.
     */
    private static byte[] blob(int count, byte[]... slots) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (byte[] slot : slots) {
            // An empty slot becomes a zero length with no bytes after it.
            out.writeInt(slot == null ? 0 : slot.length);
            out.write(slot == null ? new byte[0] : slot);
        }
        return bytes.toByteArray();
    }
    
    private static byte[] item(String type) {
        // YAML of the map ItemStack.serialize produces, under the key item.
        return ("item:\n  type: " + type + "\n  amount: 1\n").getBytes(StandardCharsets.UTF_8);
    }
    
    private static void store(Player player, byte[] inventory, byte[] enderchest) throws Exception {
        // Created here too because tests seed rows before any plugin has started and created it.
        sql("CREATE TABLE IF NOT EXISTS player_sync (uuid VARCHAR(36) PRIMARY KEY, inventory BLOB, enderchest BLOB)");
        sql("INSERT INTO player_sync (uuid, inventory, enderchest) VALUES (?, ?, ?)", player.getUniqueId().toString(), inventory, enderchest);
    }
    
    /**
     * Returns the stored column of the player's row as text, or "" when there is no row.
     */
    private static String stored(Player player, String column) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
             PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM player_sync WHERE uuid = ?")) {
            statement.setString(1, player.getUniqueId().toString());
            ResultSet result = statement.executeQuery();
            // Decoded as UTF-8 so callers can search the stored YAML for item types such as
            // EMERALD.
            return result.next() ? new String(result.getBytes(1), StandardCharsets.UTF_8) : "";
        }
    }
    
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1.
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }
}
