package org.bukkit;

import org.bukkit.entity.Player;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in for the Bukkit server: who is online. The stand-in server's console fills it. */
public final class Bukkit {

    private static final Map<String, Player> ONLINE = new LinkedHashMap<>();

    private Bukkit() {
    }

    /** The online player of that whole name, in any case. */
    public static Player getPlayerExact(String name) {
        return ONLINE.get(name.toLowerCase(Locale.ROOT));
    }

    public static Collection<Player> getOnlinePlayers() {
        return ONLINE.values();
    }

    /** The host's part: these players are the ones online now. */
    public static void setOnline(Player... players) {
        ONLINE.clear();
        for (Player each : players) {
            ONLINE.put(each.getName().toLowerCase(Locale.ROOT), each);
        }
    }
}
