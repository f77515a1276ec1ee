/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An amount of items of one type, such as DIAMOND.
 */
public class ItemStack {
    
    private final String type;
    private final int amount;
    
    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
    
    /**
     * Returns the type and amount as a map that deserialize reads back.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type);
        values.put("amount", amount);
        return values;
    }
    
    public static ItemStack deserialize(Map<String, Object> values) {
        return new ItemStack((String) values.get("type"), ((Number) values.get("amount")).intValue());
    }
    
    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
