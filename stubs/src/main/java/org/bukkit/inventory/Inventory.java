/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * A fixed number of item slots; an empty slot is null.
 */
public class Inventory {
    
    private final ItemStack[] slots;
    
    public Inventory(int size) {
        slots = new ItemStack[size];
    }
    
    /**
     * Returns a copy of the slots.
     */
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }
    
    /**
     * Fills the slots from 0 and empties the rest; more items than slots are refused.
     */
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException(items.length + " items for " + slots.length + " slots");
        }
        Arrays.fill(slots, null);
        System.arraycopy(items, 0, slots, 0, items.length);
    }
}
