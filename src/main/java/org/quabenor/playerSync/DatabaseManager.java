/*
 * Builds a HikariCP connection pool to a MySQL database from ConfigManager settings as soon as it
 * is constructed, opens one connection to prove the pool works, and then makes sure the
 * player_sync table exists. Other classes borrow connections through getConnection and must close
 * them to return them to the pool. close shuts the pool down at plugin shutdown. Connection and
 * table errors are logged, not thrown.
 */
package org.quabenor.playerSync;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class DatabaseManager {
    
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    /**
     * Stays null if building the pool throws; getConnection and close both check for that.
     */
    private HikariDataSource dataSource;
    
    public DatabaseManager(JavaPlugin plugin, ConfigManager configManager, MessagesManager messagesManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        initializeDatabase();
    }
    
    private void initializeDatabase() {
        HikariConfig config = new HikariConfig();
        
        // Host, port and database name come from config, and SSL follows the config flag; the
        // timezone and the UTF-8 character encoding are fixed here.
        String jdbcUrl = String.format(
            "jdbc:mysql://%s:%d/%s?useSSL=%s&allowPublicKeyRetrieval=true&serverTimezone=Asia/Tokyo&useUnicode=true&characterEncoding=UTF-8",
            configManager.getMysqlHost(),
            configManager.getMysqlPort(),
            configManager.getMysqlDatabase(),
            configManager.isMysqlUseSSL()
        );
        
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(configManager.getMysqlUsername());
        config.setPassword(configManager.getMysqlPassword());
        // Pool limits: at most 10 connections, with at least 2 kept idle. A borrower waits up to
        // 30 s for a connection. Idle connections are retired after 10 minutes and every
        // connection after 30 minutes. A connection held for over 60 s is reported as a possible
        // leak.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(2);
        config.setConnectionTimeout(30000);
        config.setIdleTimeout(600000);
        config.setMaxLifetime(1800000);
        config.setLeakDetectionThreshold(60000);
        
        try {
            plugin.getLogger().info(messagesManager.getMessage("database.connection-attempting", 
                "host", configManager.getMysqlHost(),
                "port", String.valueOf(configManager.getMysqlPort()),
                "database", configManager.getMysqlDatabase()));
            dataSource = new HikariDataSource(config);
            
            // Borrows one connection and returns it at once, so bad credentials or an unreachable
            // host fail here, before the table is created.
            dataSource.getConnection().close();
            
            createTable();
            plugin.getLogger().info(messagesManager.getMessage("database.connection-established"));
        } catch (Exception e) {
            plugin.getLogger().severe(messagesManager.getMessage("database.connection-failed", "error", e.getMessage()));
            plugin.getLogger().severe(messagesManager.getMessage("database.connection-details", 
                "host", configManager.getMysqlHost(),
                "port", String.valueOf(configManager.getMysqlPort()),
                "database", configManager.getMysqlDatabase(),
                "user", configManager.getMysqlUsername()));
            e.printStackTrace();
        }
    }
    
    /**
     * IF NOT EXISTS lets this run on every start. uuid is 36 characters to fit UUID.toString, and
     * last_updated refreshes itself on each update.
     */
    private void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS player_sync (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "inventory BLOB," +
                "enderchest BLOB," +
                "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP" +
                ")";
        
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
            plugin.getLogger().info(messagesManager.getMessage("database.table-created"));
        } catch (SQLException e) {
            plugin.getLogger().severe(messagesManager.getMessage("database.table-creation-failed", "error", e.getMessage()));
            e.printStackTrace();
        }
    }
    
    /**
     * Callers own the returned connection and must close it, as the try-with-resources blocks in
     * PlayerDataSync do.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null) {
            throw new SQLException(messagesManager.getMessage("database.datasource-not-initialized"));
        }
        return dataSource.getConnection();
    }
    
    public void close() {
        if (dataSource != null) {
            dataSource.close();
            plugin.getLogger().info(messagesManager.getMessage("database.connection-closed"));
        }
    }
}
