/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values under keys; a dotted path such as mysql.host walks into nested sections.
 */
public class ConfigurationSection {
    
    protected final Map<String, Object> values;
    
    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }
    
    /**
     * Returns the value at the path, or null.
     */
    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }
    
    /**
     * Sets the value at the path, creating the sections on the way.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> section = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        section.put(keys[keys.length - 1], value);
    }
    
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }
    
    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
    
    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }
    
    /**
     * Returns the map at the path as a section, or null when the value there is no map.
     */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }
    
    /**
     * Returns a copy of this section's own keys and values.
     */
    public Map<String, Object> getValues(boolean deep) {
        return new LinkedHashMap<>(values);
    }
}
