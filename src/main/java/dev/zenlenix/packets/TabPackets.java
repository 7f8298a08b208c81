package dev.zenlenix.packets;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Builds the player-info packets for both PacketEvents shapes (update/remove vs legacy), including the
 *  list order the modern PlayerInfo record can take and the legacy record lacks. All
 *  reflection runs under {@link #loader}. Also holds the per-id {@link Entry} bookkeeping a
 *  packet-level tab list keeps. */
final class TabPackets {

    /** One fake tab row, with who may see it. {@code everyone} means "all but {@link #hidden}". */
    static final class Entry {
        String key;
        String profile;
        UUID id;
        String display;
        int ping;
        int order;
        String texture;
        String signature;
        boolean everyone;
        final Set<UUID> viewers = new LinkedHashSet<>();
        final Set<UUID> hidden = new LinkedHashSet<>();

        boolean shownTo(UUID player) {
            // In everyone mode the viewers set is ignored; otherwise hidden is ignored.
            return everyone ? !hidden.contains(player) : viewers.contains(player);
        }
    }

    private static final String SERVER = "com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServer";
    private static final String PLAYER = "com.github.retrooper.packetevents.protocol.player.";

    private final ClassLoader loader;
    private final PacketBuilder builder;
    private final boolean modern;
    private final boolean ordered;

    TabPackets(ClassLoader loader, PacketBuilder builder, boolean modern, boolean ordered) {
        this.loader = loader;
        this.builder = builder;
        this.modern = modern;
        this.ordered = ordered;
    }

    /** Whether the list order is sent with the modern PlayerInfo record. */
    boolean ordered() {
        return ordered;
    }

    private Class<?> type(String name) throws ClassNotFoundException {
        // Classes resolve through the given loader, so PacketEvents need not be visible to this
        // class's own loader.
        return Class.forName(name, true, loader);
    }

    private Object profile(Entry entry) throws ReflectiveOperationException {
        List<Object> textures = new ArrayList<>();
        // Without a texture the profile carries an empty property list; the signature is passed
        // through even when null.
        if (entry.texture != null) {
            Constructor<?> property = type(PLAYER + "TextureProperty")
                    .getConstructor(String.class, String.class, String.class);
            textures.add(property.newInstance("textures", entry.texture, entry.signature));
        }
        Constructor<?> userProfile = type(PLAYER + "UserProfile")
                .getConstructor(UUID.class, String.class, List.class);
        return userProfile.newInstance(entry.id, entry.profile, textures);
    }

    private Object survival() throws ReflectiveOperationException {
        // Fake rows are always sent in survival mode, whatever the viewer's own mode.
        return type(PLAYER + "GameMode").getField("SURVIVAL").get(null);
    }

    /** Update-packet shape: one packet carrying an EnumSet of actions and a {@code PlayerInfo} record.
     *  The entry's order is passed only when {@link #ordered} and a 7-argument record exists. */
    private Object modern(Entry entry, String... actions) throws ReflectiveOperationException {
        Class<?> packet = type(SERVER + "PlayerInfoUpdate");
        Class<?> info = type(SERVER + "PlayerInfoUpdate$PlayerInfo");
        Class<?> action = type(SERVER + "PlayerInfoUpdate$Action");
        Object made = null;
        Object name = builder.component(entry.display);
        for (Constructor<?> maker : info.getConstructors()) {
            // Every 7-argument constructor is tried and the last one that matches wins; when
            // ordered is false this loop builds nothing, so the entry's order is never sent.
            if (maker.getParameterCount() == 7 && ordered) {
                made = maker.newInstance(profile(entry), true, entry.ping, survival(), name, null, entry.order);
            }
        }
        // This fallback also covers ordered lists on versions whose record has no order argument.
        if (made == null) {
            for (Constructor<?> maker : info.getConstructors()) {
                if (maker.getParameterCount() == 6) {
                    made = maker.newInstance(profile(entry), true, entry.ping, survival(), name, null);
                }
            }
        }
        if (made == null) {
            throw new NoSuchMethodException("PlayerInfo");
        }
        // Action names this PacketEvents version lacks are dropped silently, so add() still works
        // where UPDATE_LIST_ORDER does not exist.
        EnumSet wanted = EnumSet.noneOf((Class) action);
        for (String each : actions) {
            try {
                wanted.add(Enum.valueOf((Class) action, each));
            } catch (IllegalArgumentException ignored) {
                // an action this version lacks - leave it out
            }
        }
        return packet.getConstructor(EnumSet.class, List.class).newInstance(wanted, Collections.singletonList(made));
    }

    /** Older shape: one packet per action, a {@code PlayerData} record, no list order. */
    private Object older(Entry entry, String action) throws ReflectiveOperationException {
        Class<?> packet = type(SERVER + "PlayerInfo");
        Class<?> data = type(SERVER + "PlayerInfo$PlayerData");
        Class<?> kind = type(SERVER + "PlayerInfo$Action");
        Object made = null;
        for (Constructor<?> maker : data.getConstructors()) {
            // The legacy record takes the display name first and the ping last, unlike the modern
            // one.
            if (maker.getParameterCount() == 4) {
                made = maker.newInstance(builder.component(entry.display), profile(entry), survival(), entry.ping);
            }
        }
        if (made == null) {
            throw new NoSuchMethodException("PlayerData");
        }
        return packet.getConstructor(kind, List.class)
                .newInstance(Enum.valueOf((Class) kind, action), Collections.singletonList(made));
    }

    Object add(Entry entry) throws ReflectiveOperationException {
        return modern
                ? modern(entry, "ADD_PLAYER", "UPDATE_LISTED", "UPDATE_LATENCY",
                "UPDATE_GAME_MODE", "UPDATE_DISPLAY_NAME", "UPDATE_LIST_ORDER")
                : older(entry, "ADD_PLAYER");
    }

    Object change(Entry entry, String what) throws ReflectiveOperationException {
        switch (what) {
            case "name":
                return modern ? modern(entry, "UPDATE_DISPLAY_NAME") : older(entry, "UPDATE_DISPLAY_NAME");
            case "ping":
                return modern ? modern(entry, "UPDATE_LATENCY") : older(entry, "UPDATE_LATENCY");
            case "order":
                // A null return means "no packet to send": the legacy shape and unordered lists
                // have no list order to update.
                return modern && ordered ? modern(entry, "UPDATE_LIST_ORDER") : null;
            default:
                // Unknown change kinds also yield null rather than throwing, so callers must check
                // for null before sending.
                return null;
        }
    }

    Object remove(Entry entry) throws ReflectiveOperationException {
        if (modern) {
            // Removal needs only the id; the display name, ping and texture are not used here.
            return type(SERVER + "PlayerInfoRemove").getConstructor(List.class)
                    .newInstance(Collections.singletonList(entry.id));
        }
        return older(entry, "REMOVE_PLAYER");
    }
}
