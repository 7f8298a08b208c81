package org.bukkit.entity;

import org.bukkit.Location;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for a player on the Bukkit server. It keeps, in order, the packets sent to it, and
 *  the skin it joined with (texture, signature). */
public final class Player {

    private static int entities;

    private final String name;
    private final UUID id;
    private final int entityId = ++entities;
    private final Location location;
    public final String texture;
    public final String signature;
    public final List<Object> packets = new ArrayList<>();

    public Player(String name, Location location, String texture, String signature) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.texture = texture;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public int getEntityId() {
        return entityId;
    }

    public Location getLocation() {
        return location;
    }
}
