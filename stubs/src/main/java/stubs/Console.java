package stubs;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/** Stand-in for the Minecraft server's console, the host's part and no more: it starts the
 *  plug-in named in plugin.yml on a server of the version given, with these players online, runs
 *  each line typed through ZenleNix, and prints the packets each player got. */
public final class Console {

    private Console() {
    }

    /** Starts the server as given, and the plug-in as the server starts it. */
    public static JavaPlugin start(String version, String... names) throws Exception {
        PacketEvents.setAPI(new PacketEventsAPI(ServerVersion.valueOf("V_" + version.replace('.', '_'))));
        Player[] players = new Player[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each player stands a block apart at spawn, with a skin made from its name; the
            // signature stands in for the one the sign-in service gives.
            byte[] skin = ("{\"profileName\":\"" + names[i] + "\"}").getBytes(StandardCharsets.UTF_8);
            players[i] = new Player(names[i], new Location(i + 0.5, 64, 0.5),
                Base64.getEncoder().encodeToString(skin),
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(skin)));
        }
        Bukkit.setOnline(players);
        String main = null;
        try (BufferedReader yml = new BufferedReader(new InputStreamReader(
            Console.class.getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8))) {
            for (String line = yml.readLine(); line != null; line = yml.readLine()) {
                if (line.startsWith("main:")) {
                    main = line.substring("main:".length()).trim();
                }
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Give the server version and the names of the players online, as in  1.21.4 Steve Alex");
            return;
        }
        String[] names = Arrays.copyOfRange(args, 1, args.length);
        start(args[0], names);
        System.out.println("Started " + args[0] + "; online: " + String.join(", ", names) + ".");
        ExecutionContext context = new ExecutionContext();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!line.isBlank() && !ZenleNixAPI.run(line, context)) {
                    System.out.println(Values.text(ZenleNixAPI.evaluate(line, context)));
                }
            } catch (ScriptException e) {
                System.out.println(e.getMessage());
            }
            for (Player each : Bukkit.getOnlinePlayers()) {
                for (Object packet : each.packets) {
                    System.out.println(each.getName() + " got " + PacketWrapper.describe(packet));
                }
                each.packets.clear();
            }
        }
    }
}
