// Stand-in for a Minecraft server: loads the plug-in that plugin.yml names, enables it, hands it
// the commands typed on standard input, and disables it on "stop" or at the end of the input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final JavaPlugin plugin;
    private final Map<String, Map<String, String>> commands;

    public Server() throws Exception {
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        commands = (Map<String, Map<String, String>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    // Runs one typed line as the given sender.
    public void run(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Map<String, String> command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        try {
            if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.get("usage").replace("<command>", words[0]));
            }
        } catch (Exception e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            plugin.getLogger().log(Level.SEVERE, line, e);
        }
    }

    // No argument: the console types. "<name>" or "<name> op": a player of that name types.
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        CommandSender sender = args.length == 0 ? new Console(System.out::println)
                : new Gamer(args[0], args.length > 1 && args[1].equals("op"), System.out::println);
        Server server = new Server();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.run(sender, line);
            }
        }
        // The plug-in's pool threads may still reply; the program ends when they are done.
        server.plugin.onDisable();
    }

    // The console: an operator whose messages go to out.
    public static class Console implements CommandSender {
        final Consumer<String> out;
        boolean op = true;

        public Console(Consumer<String> out) {
            this.out = out;
        }

        public void sendMessage(String message) {
            out.accept(message);
        }

        public boolean isOp() {
            return op;
        }
    }

    // A player: what it is sent or hears goes to out with its name in front.
    public static class Gamer extends Console implements Player {
        public Gamer(String name, boolean op, Consumer<String> out) {
            super(line -> out.accept(name + ": " + line));
            this.op = op;
        }

        public Location getLocation() {
            return new Location();
        }

        public void playSound(Location location, Sound sound, float volume, float pitch) {
            out.accept("hears " + sound);
        }
    }
}
