/*
 * Carries the fake-tab and packet words of ZenleNix scripts to PacketEvents. onEnable reaches
 * PacketEvents' API and keeps its player manager. It then makes the PacketBuilder and a TabPackets
 * set for the server's version, and only after that registers the words, so every word can rely on
 * those fields. Rows live in one ordered map keyed by name. Add and change edit a row and ask
 * TabPackets for its packet, and show sends that packet to each online player who sees the row.
 * Every call into PacketEvents goes through call, which picks a public method by its name and by
 * the runtime classes of the values.
 */
package dev.zenlenix.packets;

import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The addon the server starts. It keeps the fake tab rows of the scripts and sends their packets,
 *  reaching PacketEvents by reflection through its own class loader. */
public final class HyperPackets extends JavaPlugin implements PacketSyntax.Packets, PacketBuilder.Lookup {

    /** The fake tab rows by name, in the order they were added. */
    private final Map<String, TabPackets.Entry> fakes = new LinkedHashMap<>();
    /**
     * Made in onEnable; send uses it to find, name and make packets, and packetNames lists them
     * through it.
     */
    private PacketBuilder builder;
    /**
     * Turns a row into its add, change or remove packet for this server's version; show treats a
     * null packet from it as nothing to send.
     */
    private TabPackets tab;
    /** PacketEvents' player manager, found once at start-up. */
    private Object players;

    @Override
    public void onEnable() {
        ClassLoader loader = getClass().getClassLoader();
        try {
            Object api = Class.forName("com.github.retrooper.packetevents.PacketEvents", true, loader)
                .getMethod("getAPI").invoke(null);
            Object version = call(call(api, "getServerManager"), "getVersion");
            players = call(api, "getPlayerManager");
            builder = new PacketBuilder(loader, this);
            // Rows go as update/remove packets from 1.19.3, with their list order from 1.21.2.
            tab = new TabPackets(loader, builder, atLeast(version, "V_1_19_3"), atLeast(version, "V_1_21_2"));
        } catch (ReflectiveOperationException e) {
            // Any reflective failure stops the start-up here, so the words are never registered
            // without builder, tab and players.
            throw new IllegalStateException("PacketEvents could not be reached", e);
        }
        // Comes last because the words call back into this addon and use builder, tab and players.
        PacketSyntax.register(this);
    }

    /** Calls the public method of that name that takes these values. */
    private static Object call(Object target, String name, Object... values) throws ReflectiveOperationException {
        // getMethods also lists inherited methods and gives them in no fixed order, so if two
        // overloads both fit, which one runs depends on that order.
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = method.getName().equals(name) && types.length == values.length;
            for (int i = 0; fits && i < types.length; i++) {
                // isInstance is false for null and for a primitive type such as int, so a null
                // value never fits and neither does a primitive parameter.
                fits = types[i].isInstance(values[i]);
            }
            if (fits) {
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean atLeast(Object version, String than) throws ReflectiveOperationException {
        // The version's own enum class gives the constant named by than, and isNewerThanOrEquals
        // compares the two: on a 1.19.2 server, atLeast(version, "V_1_19_3") is false.
        return (Boolean) call(version, "isNewerThanOrEquals", Enum.valueOf(((Enum) version).getDeclaringClass(), than));
    }

    private static ScriptException failed(ReflectiveOperationException e) {
        // Turns a reflective error into a script error so the script line reports it; e is shown
        // by its toString, which gives its class and message.
        return new ScriptException("PacketEvents could not make or send the packet: " + e + ".");
    }

    /** The online player a 'for' or 'to' names. */
    private static Player online(String name) {
        // player matches the exact name of an online player, so someone who is offline gives null
        // and this error.
        Player player = player(name);
        if (player == null) {
            throw new ScriptException("No player named " + Values.text(name) + " is online.");
        }
        return player;
    }

    private TabPackets.Entry row(String name) {
        TabPackets.Entry entry = fakes.get(name);
        if (entry == null) {
            throw new ScriptException("There is no fake tab player named " + name + ".");
        }
        return entry;
    }

    /** The skin of an online player: its texture and signature. */
    private String[] skin(Player player) throws ReflectiveOperationException {
        // The skin comes from PacketEvents' profile of the player's connection, not from Bukkit.
        Object profile = call(call(players, "getUser", player), "getProfile");
        // If there are several texture properties, the last one wins; with none, both slots stay
        // null and the row gets no skin.
        String[] skin = new String[2];
        for (Object property : (List<?>) call(profile, "getTextureProperties")) {
            skin[0] = (String) call(property, "getValue");
            skin[1] = (String) call(property, "getSignature");
        }
        return skin;
    }

    private void sendTo(Player player, Object packet) throws ReflectiveOperationException {
        call(players, "sendPacket", player, packet);
    }

    /** Sends the packet to each online player the row is shown to; no packet sends nothing. */
    private void show(TabPackets.Entry entry, Object packet) throws ReflectiveOperationException {
        if (packet == null) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (entry.shownTo(player.getUniqueId())) {
                sendTo(player, packet);
            }
        }
    }

    @Override
    public void addFake(ExecutionContext context, String name, String text, String skin,
                        Double ping, Double order, String to, boolean hasTo) {
        // The viewer is looked up before anything changes, so an unknown 'for' name fails with no
        // row made.
        Player viewer = hasTo ? online(to) : null;
        try {
            // The skin player is also looked up before the map is touched, so 'with skin of
            // Nobody' leaves no half-made row.
            String[] look = skin == null ? new String[2] : skin(online(skin));
            TabPackets.Entry entry = fakes.get(name);
            // A row added again takes the new values and keeps its id.
            if (entry == null) {
                entry = new TabPackets.Entry();
                entry.key = name;
                entry.profile = name;
                entry.id = UUID.randomUUID();
                fakes.put(name, entry);
            }
            // Each add sets every value again, so a clause left out goes back to its default: the
            // name as text, ping and order 0, and no skin.
            entry.display = text == null ? name : text;
            // Rounded half up: 20.6 gives 21 and 2.5 gives 3.
            entry.ping = ping == null ? 0 : (int) Math.round(ping);
            entry.order = order == null ? 0 : (int) Math.round(order);
            entry.texture = look[0];
            entry.signature = look[1];
            // Without 'for' the row is shown to all and every earlier hiding is undone; with 'for'
            // that player is added to the viewers and unhidden, and the others stay as they were.
            if (viewer == null) {
                entry.everyone = true;
                entry.hidden.clear();
            } else {
                entry.viewers.add(viewer.getUniqueId());
                entry.hidden.remove(viewer.getUniqueId());
            }
            // Sent to each online player who now sees the row, including those who had it before,
            // so they get the new values under the same id.
            show(entry, tab.add(entry));
        } catch (ReflectiveOperationException e) {
            throw failed(e);
        }
    }

    @Override
    public void changeFake(ExecutionContext context, String name, String what, Object value) {
        // Looked up before the try, so an unknown name fails before any packet goes out.
        TabPackets.Entry entry = row(name);
        try {
            if (what.equals("skin")) {
                // A profile cannot change in place, so the row goes and comes back with the skin.
                String[] look = skin(online(Values.text(value).trim()));
                show(entry, tab.remove(entry));
                entry.texture = look[0];
                entry.signature = look[1];
                show(entry, tab.add(entry));
                return;
            }
            if (what.equals("name")) {
                entry.display = Values.text(value);
            } else if (what.equals("ping")) {
                entry.ping = (int) Math.round(Values.toNumber(value));
            } else {
                entry.order = (int) Math.round(Values.toNumber(value));
            }
            // change gets the word so it can build a packet for that one field; if it gives none,
            // show skips it.
            show(entry, tab.change(entry, what));
        } catch (ReflectiveOperationException e) {
            throw failed(e);
        }
    }

    @Override
    public void removeFake(ExecutionContext context, String name, String to, boolean hasTo) {
        Player viewer = hasTo ? online(to) : null;
        // No name means every row; the rows are copied into a list so that they can leave the map
        // inside the loop.
        List<TabPackets.Entry> gone = name == null ? new ArrayList<>(fakes.values()) : List.of(row(name));
        try {
            for (TabPackets.Entry entry : gone) {
                if (viewer == null) {
                    // The row goes from everyone who sees it and leaves the map, so its name is
                    // free for a new add.
                    show(entry, tab.remove(entry));
                    fakes.remove(entry.key);
                    continue;
                }
                // Hidden from this player alone.
                UUID id = viewer.getUniqueId();
                // Only a player who sees the row gets the remove packet.
                if (entry.shownTo(id)) {
                    sendTo(viewer, tab.remove(entry));
                }
                // The row stays in the map either way, so fakeNames still lists it; a row shown to
                // all hides this player through hidden, while a row for chosen players drops the
                // player from viewers.
                if (entry.everyone) {
                    entry.hidden.add(id);
                } else {
                    entry.viewers.remove(id);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw failed(e);
        }
    }

    @Override
    public Object fakeNames(ExecutionContext context) {
        // A copy, in the order the rows were first added; adding a row again keeps its place.
        return new ArrayList<>(fakes.keySet());
    }

    @Override
    public Object packetNames(ExecutionContext context) {
        return builder.names();
    }

    @Override
    public void send(ExecutionContext context, String name, List<Object> values, String to) {
        Class<?> packet = builder.find(name);
        if (packet == null) {
            // For example, "entity" gives the message naming EntityAnimation and EntityTeleport.
            List<String> near = builder.near(name);
            throw new ScriptException("There is no packet named " + name
                + (near.isEmpty() ? "." : "; near it are " + String.join(", ", near) + "."));
        }
        // Checked after the packet name, so a bad name is reported first.
        Player viewer = online(to);
        Object made;
        try {
            made = builder.build(packet, values);
        } catch (IllegalArgumentException e) {
            // build signals a value that does not fit with IllegalArgumentException, and its
            // message goes on into the script error.
            throw new ScriptException("That packet cannot be made this way: " + e.getMessage() + ".");
        }
        try {
            sendTo(viewer, made);
        } catch (ReflectiveOperationException e) {
            throw failed(e);
        }
    }

    // What the packets ask of the server: a value naming an online player, or a fake row's id.

    private static Player player(Object value) {
        // Only a string can name a player; any other value gives null, which the methods below
        // pass on as no match.
        return value instanceof String ? Bukkit.getPlayerExact((String) value) : null;
    }

    @Override
    public Integer entityId(Object value) {
        Player player = player(value);
        return player == null ? null : player.getEntityId();
    }

    @Override
    public UUID uuid(Object value) {
        Player player = player(value);
        TabPackets.Entry entry = fakes.get(value);
        // An online player's name wins over a fake row with the same name.
        return player != null ? player.getUniqueId() : entry != null ? entry.id : null;
    }

    @Override
    public double[] place(Object value) {
        Player player = player(value);
        if (player == null) {
            return null;
        }
        Location at = player.getLocation();
        return new double[]{at.getX(), at.getY(), at.getZ()};
    }

    @Override
    public Object special(Object value, Class<?> wanted) {
        // No kind of its own here.
        return null;
    }
}
