/* Stand-in server, written for this project: loads the plugins the way a Bukkit server does and takes a few console commands. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Started in a folder, it loads and enables every plugins/*.jar, runs typed commands on its main
 * thread until stop or the end of input, then disables the plugins.
 */
public final class StandInServer {
    
    private static final String USAGE = "usage: join <player> | quit <player> | "
            + "set <player> inventory|enderchest <slot> <type> <amount> | show <player> | stop";
    
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            server.getScheduler().runOnMain(() -> command(server, words));
        }
        server.stop();
    }
    
    /**
     * Runs one command; a wrong command, player or slot prints the usage line.
     */
    private static void command(Server server, String[] words) {
        try {
            switch (words[0]) {
                case "join" -> server.join(words[1]);
                case "quit" -> server.quit(words[1]);
                case "set" -> {
                    Inventory inventory = inventory(server.getPlayer(words[1]), words[2]);
                    ItemStack[] contents = inventory.getContents();
                    contents[Integer.parseInt(words[3])] = new ItemStack(words[4], Integer.parseInt(words[5]));
                    inventory.setContents(contents);
                }
                case "show" -> {
                    for (String name : new String[] {"inventory", "enderchest"}) {
                        ItemStack[] contents = inventory(server.getPlayer(words[1]), name).getContents();
                        for (int slot = 0; slot < contents.length; slot++) {
                            if (contents[slot] != null) {
                                System.out.println(name + " " + slot + ": " + contents[slot]);
                            }
                        }
                    }
                }
                default -> System.out.println(USAGE);
            }
        } catch (RuntimeException e) {
            System.out.println(USAGE);
        }
    }
    
    /**
     * Returns the player's inventory or ender chest by its command name.
     */
    private static Inventory inventory(Player player, String name) {
        return switch (name) {
            case "inventory" -> player.getInventory();
            case "enderchest" -> player.getEnderChest();
            default -> throw new IllegalArgumentException(name);
        };
    }
}
